/*
 * Dialog button listener that only cancels the dialog, so pressing the button has the same effect
 * as the user cancelling it.
 */
package com.beltevik.lansator.login;

import android.content.DialogInterface;

class LoginActivity$36 implements DialogInterface.OnClickListener {
    final LoginActivity loginActivity;

    LoginActivity$36(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
