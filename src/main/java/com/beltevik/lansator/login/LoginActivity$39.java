/*
 * Works like LoginActivity$38, but hides mProgressView with GONE (8), so the hidden view gives up
 * its layout space; visibility changes only at animation end.
 */
package com.beltevik.lansator.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class LoginActivity$39 extends AnimatorListenerAdapter {
    final LoginActivity loginActivity;
    final boolean show;

    LoginActivity$39(LoginActivity loginActivity, boolean show) {
        this.loginActivity = loginActivity;
        this.show = show;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationEnd(Animator animation) {
        this.loginActivity.mProgressView.setVisibility(this.show ? 0 : 8);
    }
}
