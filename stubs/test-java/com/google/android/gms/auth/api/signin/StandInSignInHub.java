package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for Google's sign-in hub (Play services' account picker and token service), which can't be had
 * here. signIn answers the GOOGLE_SIGN_IN request the SDK started (SignInHubActivity, for a result; it must
 * resolve, as the system would deliver it only to a declared activity) with
 * an account made from the given name: its id and display name are the name, with the email and the ID
 * token (for the server client id asked for) when the request's options ask for them.
 */
public final class StandInSignInHub {

    /** Answers the activity's pending Google sign-in for the account called name. */
    public static void signIn(Activity activity, String name) throws JSONException {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent started = shadow.getNextStartedActivityForResult().intent;
        if (activity.getPackageManager().resolveActivity(started, 0) == null) {
            throw new ActivityNotFoundException("the sign-in hub is not declared: " + started);
        }
        SignInConfiguration config = started.getBundleExtra("config").getParcelable("config");
        GoogleSignInOptions options = config.zzm();
        JSONArray scopes = new JSONArray();
        boolean email = false;
        for (Scope scope : options.getScopes()) {
            scopes.put(scope.getScopeUri());
            email |= scope.getScopeUri().equals("email");
        }
        JSONObject account = new JSONObject().put("id", name).put("displayName", name)
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", name).put("grantedScopes", scopes);
        if (email) {
            account.put("email", name + "@example.org");
        }
        if (options.isIdTokenRequested()) {
            account.put("tokenId", "standin." + options.getServerClientId() + "." + name);
        }
        Intent result = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(account.toString()))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadow.receiveResult(started, Activity.RESULT_OK, result);
    }
}
