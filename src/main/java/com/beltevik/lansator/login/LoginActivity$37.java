/*
 * Dialog button listener for accepting the terms: it sets termsAccepted, resets the services, then
 * opens the registration view for the login service passed in at construction.
 */
package com.beltevik.lansator.login;

import android.content.DialogInterface;

class LoginActivity$37 implements DialogInterface.OnClickListener {
    final LoginActivity loginActivity;
    final int loginService;

    LoginActivity$37(LoginActivity loginActivity, int loginService) {
        this.loginActivity = loginActivity;
        this.loginService = loginService;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        this.loginActivity.termsAccepted = true;
        this.loginActivity.resetServicies();
        this.loginActivity.showRegistrationView(this.loginService);
    }
}
