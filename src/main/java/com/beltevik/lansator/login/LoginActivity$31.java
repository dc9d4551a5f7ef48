/*
 * Handles the reply to the account creation request. It first hides the register spinner, then
 * parses the body. If success is positive, it builds a Me from the email held in this listener
 * plus the reply's e, a and f values as username, token and name. It then calls
 * IOHelper.deleteProfileImage, hands the Me to AppController.doLoginSuccess and finishes the
 * activity. When those fields are missing, it reads error and msg instead and toasts msg if error
 * is positive.
 */
package com.beltevik.lansator.login;

import android.util.Log;

import com.android.volley.Response;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.IOHelper;
import com.beltevik.lansator.Me;

import org.json.JSONException;
import org.json.JSONObject;

class LoginActivity$31 implements Response.Listener<String> {
    final LoginActivity loginActivity;
    final String email;

    LoginActivity$31(LoginActivity loginActivity, String email) {
        this.loginActivity = loginActivity;
        this.email = email;
    }

    @Override // com.android.volley.Response.Listener
    public void onResponse(String res) {
        this.loginActivity.showRegisterProgress(false);
        // A body that fails to parse leaves this empty object in place, so every lookup below
        // throws, status stays 0 and no login happens.
        JSONObject response = new JSONObject();
        try {
            response = new JSONObject(res);
        } catch (JSONException e) {
            DLog.printErrorWithStackTrace(e);
        }
        // The body carries the account token, so it is not logged
        Log.d("signup", "Response received");
        if (response != null) {
            int status = 0;
            String username = "";
            String key = "";
            String name = "";
            try {
                // success is read first, so if e, a or f is missing, the catch below reads success
                // again together with error and msg.
                status = response.getInt("success");
                username = response.getString("e");
                key = response.getString("a");
                name = response.getString("f");
            } catch (JSONException e) {
                try {
                    status = response.getInt("success");
                    int error = response.getInt("error");
                    String error_msg = response.getString("msg");
                    // The toast appears only for a positive error code; status still holds
                    // whatever success carried, and that decides the login below.
                    if (error > 0) {
                        this.loginActivity.toast(error_msg, 3000);
                    }
                } catch (JSONException e1) {
                    DLog.printErrorWithStackTrace(e1);
                }
            }
            if (status > 0) {
                IOHelper.deleteProfileImage();
                Me me = new Me();
                me.setEmail(this.email);
                me.setToken(key);
                me.setName(name);
                me.setUsername(username);
                AppController.getInstance().doLoginSuccess(me);
                // This is reached only after doLoginSuccess on the success path; any other reply
                // leaves the activity open with the spinner already hidden.
                this.loginActivity.callFinish();
            }
        }
    }
}
