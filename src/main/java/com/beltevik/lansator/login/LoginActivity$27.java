/*
 * Facebook login callback whose success, cancel and error methods all return without action, so a
 * LoginResult or FacebookException passed here is never read.
 */
package com.beltevik.lansator.login;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

class LoginActivity$27 implements FacebookCallback<LoginResult> {
    final LoginActivity loginActivity;

    LoginActivity$27(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // com.facebook.FacebookCallback
    public void onSuccess(LoginResult result) {
    }

    @Override // com.facebook.FacebookCallback
    public void onCancel() {
    }

    @Override // com.facebook.FacebookCallback
    public void onError(FacebookException error) {
    }
}
