/*
 * Hides the tip view once its fade-out animation ends.
 */
package com.beltevik.lansator;

import android.view.View;
import android.view.animation.Animation;

class ProfileFragment$3$1 implements Animation.AnimationListener {
    final /* synthetic */ ProfileFragment$3 this$1;
    final /* synthetic */ View val$finalWindow;

    ProfileFragment$3$1(ProfileFragment$3 this$1, View view) {
        this.this$1 = this$1;
        this.val$finalWindow = view;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        // An AlphaAnimation without fillAfter returns the view to full opacity when it ends.
        // Setting visibility 8 (View.GONE) keeps the faded tip from reappearing. A null view is
        // skipped.
        if (this.val$finalWindow != null) {
            this.val$finalWindow.setVisibility(8);
        }
    }

    public void onAnimationRepeat(Animation animation) {
    }
}
