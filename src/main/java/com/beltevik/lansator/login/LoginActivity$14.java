/*
 * Click listener that calls LoginActivity.attemptRegistration, taking nothing from the clicked
 * view itself.
 */
package com.beltevik.lansator.login;

import android.view.View;

class LoginActivity$14 implements View.OnClickListener {
    final LoginActivity loginActivity;

    LoginActivity$14(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        this.loginActivity.attemptRegistration();
    }
}
