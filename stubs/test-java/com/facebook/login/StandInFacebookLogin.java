package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.GraphRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for Facebook's login and Graph servers, which can't be had here. signIn answers the login
 * request the SDK started (FacebookActivity, for a result) with an account made from the given name: its
 * user id is the name, its access token names it, and it grants the permissions asked for. Graph answers
 * the SDK's Graph API calls: "me" for such a token gives the fields asked for (id, name, email, no picture).
 * A test that signs in this way names Graph among its shadows and instruments com.facebook.
 */
public final class StandInFacebookLogin {
    static final String TOKEN_PREFIX = "standin.";

    /** Answers the activity's pending Facebook login for the account called name. */
    public static void signIn(Activity activity, String name) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent started = shadow.getNextStartedActivityForResult().intent;
        LoginClient.Request request = started.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken token = new AccessToken(TOKEN_PREFIX + name, request.getApplicationId(), name,
                request.getPermissions(), null, AccessTokenSource.WEB_VIEW, null, new Date(), null);
        Bundle result = new Bundle();
        result.putParcelable(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
        shadow.receiveResult(started, Activity.RESULT_OK, new Intent().putExtras(result));
    }

    /** The Graph API's answer to a GET of this URL. */
    static JSONObject answer(Uri uri) throws JSONException {
        String token = uri.getQueryParameter("access_token");
        if (!uri.getPath().endsWith("/me") || token == null || !token.startsWith(TOKEN_PREFIX)) {
            return new JSONObject().put("error", new JSONObject().put("message", "Unknown path or token").put("code", 803));
        }
        String name = token.substring(TOKEN_PREFIX.length());
        JSONObject account = new JSONObject().put("id", name).put("name", name).put("first_name", name)
                .put("email", name + "@example.org")
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", "").put("is_silhouette", true)));
        JSONObject fields = new JSONObject();
        for (String field : String.valueOf(uri.getQueryParameter("fields")).split(",")) {
            String key = field.replaceAll("[.].*", ""); // "picture.type(large)"
            if (account.has(key)) {
                fields.put(key, account.get(key));
            }
        }
        return fields;
    }

    /** The SDK's connections to the Graph API reach answer() instead of the network. */
    @Implements(value = GraphRequest.class, isInAndroidSdk = false)
    public static class Graph {
        @Implementation
        protected static HttpURLConnection createConnection(URL url) {
            return new HttpURLConnection(url) {
                private JSONObject reply;

                @Override
                public void connect() {
                    connected = true;
                }

                @Override
                public int getResponseCode() {
                    return reply().has("error") ? 404 : 200;
                }

                @Override
                public InputStream getInputStream() {
                    return new ByteArrayInputStream(reply().toString().getBytes(StandardCharsets.UTF_8));
                }

                @Override
                public InputStream getErrorStream() {
                    return getInputStream();
                }

                private JSONObject reply() {
                    try {
                        return reply != null ? reply : (reply = answer(Uri.parse(url.toString())));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }

                @Override
                public void disconnect() {
                }

                @Override
                public boolean usingProxy() {
                    return false;
                }
            };
        }
    }
}
