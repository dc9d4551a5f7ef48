/*
 * Animator listener that, when the progress animation ends, leaves mProgressView VISIBLE (0) if
 * shown or INVISIBLE (4) if hidden, so a hidden view still keeps its layout space.
 */
package com.beltevik.lansator.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class LoginActivity$38 extends AnimatorListenerAdapter {
    final LoginActivity loginActivity;
    final boolean show;

    LoginActivity$38(LoginActivity loginActivity, boolean show) {
        this.loginActivity = loginActivity;
        this.show = show;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationEnd(Animator animation) {
        this.loginActivity.mProgressView.setVisibility(this.show ? 0 : 4);
    }
}
