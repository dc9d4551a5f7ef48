/*
 * Runnable that fades its view to fully transparent over 500 ms and then removes it from layout
 * with GONE; with a null view it does nothing.
 */
package app.ui;

import android.animation.Animator;
import android.view.View;

public class FadeOutRunnable implements Runnable {
  public final View view;

  public FadeOutRunnable(FullscreenFragment fragment, View view) {
    this.view = view;
  }

  @Override public void run() {
    if (view != null) {
      view.animate()
          .alpha(0.0f)
          .setDuration(500)
          .setListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animator) {
            }

            // Only a finished animation hides the view; cancel and repeat leave it as it is.
            @Override public void onAnimationEnd(Animator animator) {
              if (view != null) {
                view.setVisibility(View.GONE);
              }
            }

            @Override public void onAnimationCancel(Animator animator) {
            }

            @Override public void onAnimationRepeat(Animator animator) {
            }
          });
    }
  }
}
