/*
 * Runnable that hides mProgressView with GONE (8), redraws it, and shows mRegisterButton with
 * VISIBLE (0), putting the button back in place of the spinner.
 */
package com.beltevik.lansator.login;

class LoginActivity$35 implements Runnable {
    final LoginActivity loginActivity;

    LoginActivity$35(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.loginActivity.mProgressView.setVisibility(8);
        this.loginActivity.mProgressView.invalidate();
        this.loginActivity.mRegisterButton.setVisibility(0);
    }
}
