/*
 * Editor action listener that attempts login for action id R.id.login or 0 (IME_NULL, as sent for
 * a plain Enter key); any other action returns false, so default handling continues.
 */
package com.beltevik.lansator.login;

import android.view.KeyEvent;
import android.widget.TextView;

import com.beltevik.lansator.R;

class LoginActivity$19 implements TextView.OnEditorActionListener {
    final LoginActivity loginActivity;

    LoginActivity$19(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id != R.id.login && id != 0) {
            return false;
        }
        this.loginActivity.attemptLogin();
        return true;
    }
}
