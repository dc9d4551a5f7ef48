/*
 * Click listener that calls LoginActivity.attemptLogin, the same entry point the keyboard action
 * in LoginActivity$19 uses.
 */
package com.beltevik.lansator.login;

import android.view.View;

class LoginActivity$22 implements View.OnClickListener {
    final LoginActivity loginActivity;

    LoginActivity$22(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        this.loginActivity.attemptLogin();
    }
}
