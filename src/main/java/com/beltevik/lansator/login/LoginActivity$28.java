/*
 * Click listener that calls LoginActivity.startTutorialVideo; the clicked view itself is not used.
 */
package com.beltevik.lansator.login;

import android.view.View;

class LoginActivity$28 implements View.OnClickListener {
    final LoginActivity loginActivity;

    LoginActivity$28(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        this.loginActivity.startTutorialVideo();
    }
}
