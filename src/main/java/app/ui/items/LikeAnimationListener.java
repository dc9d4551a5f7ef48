/*
 * Runs when the like heart finishes growing: after a 300 ms pause the container fades and the
 * heart shrinks and fades over 200 ms, and HideOverlayListener then hides the container.
 */
package app.ui.items;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class LikeAnimationListener extends AnimatorListenerAdapter {
    public final LikeGestureListener listener;

    public LikeAnimationListener(LikeGestureListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        listener.holder.likeOverlayContainer.animate()
                .setStartDelay(300)
                .alpha(0f)
                .setDuration(200)
                .start();

        listener.holder.likeOverlay.animate()
                .setStartDelay(300)
                .scaleX(0f)
                .scaleY(0f)
                .alpha(0f)
                .setDuration(200)
                .setListener(new HideOverlayListener(this));
    }
}
