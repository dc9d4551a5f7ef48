package com.beltevik.lansator.login;

import android.util.Log;

import com.android.volley.Response;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the first registration reply. It holds the form values so that registerAccount can
 * finish with the key the server returns.
 */
class LoginActivity$29 implements Response.Listener<String> {
    final LoginActivity loginActivity;
    final String email;
    final String fullName;
    final String password;
    final String username;

    LoginActivity$29(LoginActivity loginActivity, String email, String password, String username, String fullName) {
        this.loginActivity = loginActivity;
        this.email = email;
        this.password = password;
        this.username = username;
        this.fullName = fullName;
    }

    @Override // com.android.volley.Response.Listener
    public void onResponse(String res) {
        // The body carries the registration key, so it is not logged
        Log.d(LoginActivity.TAG, "response received");
        if (res != null) {
            try {
                JSONObject response = new JSONObject(res);
                int status = response.getInt("success");
                // Only a positive success value goes on to registerAccount.
                if (status > 0) {
                    String key = response.getString("key");
                    this.loginActivity.registerAccount(this.email, this.password, this.username, this.fullName, key);
                    return;
                }
            } catch (JSONException e) {
                // Bad JSON, or a missing success or key field, is logged and ends as a failure.
                DLog.printErrorWithStackTrace(e);
            }
        }
        // A null body or any other reply gets the no-response message before the register spinner
        // is hidden.
        String error_msg = this.loginActivity.getResources().getString(R.string.register_service_no_response);
        this.loginActivity.toast(error_msg, 3000);
        this.loginActivity.showRegisterProgress(false);
    }
}
