/*
 * Volley error listener for the registration request; it ends with the same message and spinner
 * call as the failure paths of LoginActivity$29.
 */
package com.beltevik.lansator.login;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.lansator.R;

class LoginActivity$30 implements Response.ErrorListener {
    final LoginActivity loginActivity;

    LoginActivity$30(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // com.android.volley.Response.ErrorListener
    public void onErrorResponse(VolleyError error) {
        // Any Volley error gets the no-response message before the register spinner is hidden.
        String error_msg = this.loginActivity.getResources().getString(R.string.register_service_no_response);
        // The VolleyError is not read, so timeouts, HTTP errors and a missing network all show the
        // user the same text.
        this.loginActivity.toast(error_msg, 3000);
        this.loginActivity.showRegisterProgress(false);
    }
}
