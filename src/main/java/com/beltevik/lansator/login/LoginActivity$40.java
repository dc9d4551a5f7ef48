/*
 * Runnable that dismisses the alert dialog passed in at construction; if that dialog is null, the
 * call is skipped and nothing happens.
 */
package com.beltevik.lansator.login;

import androidx.appcompat.app.AlertDialog;

class LoginActivity$40 implements Runnable {
    final LoginActivity loginActivity;
    final AlertDialog alertDialog;

    LoginActivity$40(LoginActivity loginActivity, AlertDialog alertDialog) {
        this.loginActivity = loginActivity;
        this.alertDialog = alertDialog;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (this != null && this.alertDialog != null) {
            this.alertDialog.dismiss();
        }
    }
}
