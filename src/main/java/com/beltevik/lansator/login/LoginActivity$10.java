/*
 * Clears the full-name field's hint while it has focus and calls jumpToRegisterButton on each
 * focus gain; on focus loss the prompt_name hint is restored.
 */
package com.beltevik.lansator.login;

import android.view.View;

import com.beltevik.lansator.R;

class LoginActivity$10 implements View.OnFocusChangeListener {
    final LoginActivity loginActivity;

    LoginActivity$10(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // android.view.View.OnFocusChangeListener
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            this.loginActivity.mFullNameView.setHint("");
            this.loginActivity.jumpToRegisterButton();
            return;
        }
        // The hint comes back even if text was typed, since Android draws a hint only while the
        // field is empty.
        this.loginActivity.mFullNameView.setHint(this.loginActivity.getResources().getString(R.string.prompt_name));
    }
}
