/*
 * Handles the reply to the email and username availability check. When success is positive, it
 * reads the e and u flags, where 1 means available. A taken username is checked before the email
 * and sends the user back to the sign-up form with an error on the username field. A taken email
 * does the same on the sign-up email field. When both are free, registerAccountPhase1 continues
 * with the values held in this listener.
 */
package com.beltevik.lansator.login;

import android.util.Log;

import com.android.volley.Response;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.R;

import org.json.JSONException;
import org.json.JSONObject;

class LoginActivity$33 implements Response.Listener<String> {
    final LoginActivity loginActivity;
    final String email;
    final String fullName;
    final String password;
    final String username;

    LoginActivity$33(LoginActivity loginActivity, String email, String password, String username, String fullName) {
        this.loginActivity = loginActivity;
        this.email = email;
        this.password = password;
        this.username = username;
        this.fullName = fullName;
    }

    @Override // com.android.volley.Response.Listener
    public void onResponse(String res) {
        Log.d(LoginActivity.TAG, "validateEmailAndUsername onResponse " + res);
        if (res != null) {
            try {
                JSONObject response = new JSONObject(res);
                int status = response.getInt("success");
                // A success of 0 or less, or a null body, returns without touching the spinner or
                // the form.
                if (status > 0) {
                    // Any value other than 1 counts as taken; for example, e 0 with u 1 leads to
                    // the email error branch.
                    boolean emailOk = response.getInt("e") == 1;
                    boolean usernameOk = response.getInt("u") == 1;
                    if (!usernameOk) {
                        this.loginActivity.showRegisterProgress(false);
                        // The sign-up form is shown again before the error is set on its username
                        // field and focus is moved there.
                        this.loginActivity.showSignUp();
                        this.loginActivity.mUsernameView.setError(this.loginActivity.getResources().getString(R.string.error_login_username_taken));
                        this.loginActivity.mUsernameView.requestFocus();
                    } else if (!emailOk) {
                        this.loginActivity.showRegisterProgress(false);
                        this.loginActivity.showSignUp();
                        this.loginActivity.mEmailViewSignup.setError(this.loginActivity.getResources().getString(R.string.error_login_email_taken));
                        this.loginActivity.mEmailViewSignup.requestFocus();
                    } else {
                        // Both flags are 1, and the spinner is left on while phase 1 of
                        // registration runs.
                        this.loginActivity.registerAccountPhase1(this.email, this.password, this.username, this.fullName);
                    }
                }
            } catch (JSONException e) {
                // A malformed body, or a missing success, e or u field, hides the spinner without
                // showing any message.
                DLog.printErrorWithStackTrace(e);
                this.loginActivity.showRegisterProgress(false);
            }
        }
    }
}
