/*
 * Keeps LoginActivity's Facebook login in step with the current access token: it stores each new
 * token, starts a profile picture lookup, and when email and public_profile are both granted and
 * neither is declined, asks the Graph API for the user's email and name and passes them to
 * doLoginWithFacebookAccess. If either permission is declined or was never granted, login is
 * started again through LoginManager with LoginActivity.FB_LOGIN_PERMISSIONS. The spinner shown
 * before the request is hidden here only on the callback's failure paths.
 */
package com.beltevik.lansator.login;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.beltevik.lansator.util.ComponentUtils;

import org.json.JSONException;
import org.json.JSONObject;

class LoginActivity$1 extends AccessTokenTracker {
    final LoginActivity loginActivity;

    LoginActivity$1(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // com.facebook.AccessTokenTracker
    protected void onCurrentAccessTokenChanged(AccessToken accessToken, AccessToken newAccessToken) {
        // Stored before the null check, so a null new token still clears fbAccessToken.
        this.loginActivity.fbAccessToken = newAccessToken;
        if (newAccessToken != null) {
            this.loginActivity.fetchFacebookProfilePicUrl(true);
            // Declined permissions are checked first, so a declined email or public_profile goes
            // straight to the request at the end.
            if (!newAccessToken.getDeclinedPermissions().contains("email") && !newAccessToken.getDeclinedPermissions().contains("public_profile")) {
                if (newAccessToken.getPermissions().contains("email") && newAccessToken.getPermissions().contains("public_profile")) {
                    GraphRequest request = GraphRequest.newMeRequest(newAccessToken, new GraphRequest.GraphJSONObjectCallback() {
                        @Override // com.facebook.GraphRequest.GraphJSONObjectCallback
                        public void onCompleted(JSONObject user, GraphResponse response) {
                            try {
                                if (user != null) {
                                    // A missing name becomes an empty string, but a missing email
                                    // is passed on as null.
                                    String name = user.has("name") ? user.getString("name") : "";
                                    String email = user.has("email") ? user.getString("email") : null;
                                    LoginActivity$1.this.loginActivity.doLoginWithFacebookAccess(newAccessToken, email, name);
                                } else {
                                    // With no user object the wait ends here: the spinner is
                                    // hidden and isWaitingRequest is cleared.
                                    LoginActivity$1.this.loginActivity.showProgress(false);
                                    LoginActivity$1.this.loginActivity.isWaitingRequest = false;
                                }
                            } catch (JSONException e) {
                                LoginActivity$1.this.loginActivity.showProgress(false);
                                LoginActivity$1.this.loginActivity.isWaitingRequest = false;
                            }
                        }
                    });
                    // The keyboard is hidden and the spinner shown before executeAsync, so the UI
                    // is already waiting when the callback arrives.
                    ComponentUtils.hideSoftKeyboard(this.loginActivity.getActivity(), 2);
                    this.loginActivity.showProgress(true);
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "email,name");
                    request.setParameters(parameters);
                    request.executeAsync();
                    return;
                }
                // Neither permission was declined, but at least one is missing from the granted
                // set, so both are requested again.
                LoginManager.getInstance().logInWithReadPermissions(this.loginActivity, LoginActivity.FB_LOGIN_PERMISSIONS);
                return;
            }
            LoginManager.getInstance().logInWithReadPermissions(this.loginActivity, LoginActivity.FB_LOGIN_PERMISSIONS);
        }
    }
}
