package com.beltevik.lansator.login;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class LoginActivity$30 implements Response.ErrorListener {
    final LoginActivity loginActivity;

    LoginActivity$30(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // com.android.volley.Response.ErrorListener
    public void onErrorResponse(VolleyError error) {
    }
}
