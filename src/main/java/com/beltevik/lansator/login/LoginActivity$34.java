/*
 * Error listener for the availability check that hides the register spinner and logs the error
 * text; unlike the registration error listeners, it shows the user no message.
 */
package com.beltevik.lansator.login;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class LoginActivity$34 implements Response.ErrorListener {
    final LoginActivity loginActivity;

    LoginActivity$34(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // com.android.volley.Response.ErrorListener
    public void onErrorResponse(VolleyError error) {
        this.loginActivity.showRegisterProgress(false);
        Log.d(LoginActivity.TAG, "onErrorResponse " + error.toString());
    }
}
