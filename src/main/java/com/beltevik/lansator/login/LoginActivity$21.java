/*
 * Clears the login email field's hint while it has focus and restores prompt_email on focus loss;
 * unlike the sign-up field listeners, it does not call jumpToRegisterButton.
 */
package com.beltevik.lansator.login;

import android.view.View;

import com.beltevik.lansator.R;

class LoginActivity$21 implements View.OnFocusChangeListener {
    final LoginActivity loginActivity;

    LoginActivity$21(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // android.view.View.OnFocusChangeListener
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            this.loginActivity.mEmailView.setHint("");
        } else {
            this.loginActivity.mEmailView.setHint(this.loginActivity.getResources().getString(R.string.prompt_email));
        }
    }
}
