/*
 * Click listener that forwards to LoginActivity.onBackPressed, as LoginActivity$13 does, ignoring
 * which view was clicked.
 */
package com.beltevik.lansator.login;

import android.view.View;

class LoginActivity$23 implements View.OnClickListener {
    final LoginActivity loginActivity;

    LoginActivity$23(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        this.loginActivity.onBackPressed();
    }
}
