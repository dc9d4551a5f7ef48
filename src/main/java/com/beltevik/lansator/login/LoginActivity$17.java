/*
 * Scrolls to a vertical offset of the register button's bottom plus 50 dp in pixels; ScrollView
 * clamps that offset to its content height.
 */
package com.beltevik.lansator.login;

import com.beltevik.lansator.helpers.UIHelper;

class LoginActivity$17 implements Runnable {
    final LoginActivity loginActivity;

    LoginActivity$17(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.loginActivity.scrollView.scrollTo(0, this.loginActivity.mRegisterButton.getBottom() + UIHelper.convertDpToPixel(50.0f));
    }
}
