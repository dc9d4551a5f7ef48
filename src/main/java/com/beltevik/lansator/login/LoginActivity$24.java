/*
 * Click handler that starts registration with the Lansator service, seeding registrationUser from
 * the login screen's email and password before it opens the registration view.
 */
package com.beltevik.lansator.login;

import android.view.View;

import com.beltevik.lansator.service.UserAccountService.LoginServiceLansator;
import com.beltevik.lansator.service.UserAccountService.LoginServiceUser;

class LoginActivity$24 implements View.OnClickListener {
    final LoginActivity loginActivity;

    LoginActivity$24(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        // Services are reset before the Lansator service is chosen for registration.
        this.loginActivity.resetServicies();
        this.loginActivity.registrationServiceUsed = new LoginServiceLansator();
        try {
            // If LoginServiceUser throws on the given email or password, registrationUser becomes
            // null instead of the click aborting, so the registration view still opens.
            this.loginActivity.registrationUser = new LoginServiceUser(this.loginActivity.mEmailView.getText().toString(), this.loginActivity.mPasswordView.getText().toString());
        } catch (Exception e) {
            this.loginActivity.registrationUser = null;
        }
        this.loginActivity.showRegistrationView(1);
    }
}
