/*
 * Click listener that starts Google sign-in, passing the clicked view's context to
 * signInWithGoogle rather than the activity.
 */
package com.beltevik.lansator.login;

import android.view.View;

class LoginActivity$26 implements View.OnClickListener {
    final LoginActivity loginActivity;

    LoginActivity$26(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        this.loginActivity.signInWithGoogle(v.getContext());
    }
}
