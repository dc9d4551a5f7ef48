/*
 * Click listener that calls LoginActivity.checkAvailablePermissions; the clicked view is ignored,
 * so every bound view runs the same check.
 */
package com.beltevik.lansator.login;

import android.view.View;

class LoginActivity$15 implements View.OnClickListener {
    final LoginActivity loginActivity;

    LoginActivity$15(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        this.loginActivity.checkAvailablePermissions();
    }
}
