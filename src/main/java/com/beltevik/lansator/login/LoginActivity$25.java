/*
 * Click listener that switches the activity back to its login view by calling showLoginView with
 * true.
 */
package com.beltevik.lansator.login;

import android.view.View;

class LoginActivity$25 implements View.OnClickListener {
    final LoginActivity loginActivity;

    LoginActivity$25(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        this.loginActivity.showLoginView(true);
    }
}
