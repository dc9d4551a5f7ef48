/*
 * Underline span that switches underlining off in updateDrawState, so the marked text keeps the
 * span but is drawn without an underline.
 */
package com.beltevik.lansator.login;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

class LoginActivity$18 extends UnderlineSpan {
    final LoginActivity loginActivity;

    LoginActivity$18(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // android.text.style.CharacterStyle
    public void updateDrawState(TextPaint tp) {
        tp.setUnderlineText(false);
    }
}
