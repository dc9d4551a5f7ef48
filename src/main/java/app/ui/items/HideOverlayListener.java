/*
 * Removes the like overlay container from layout once its shrink animation ends, reaching the
 * holder through the LikeAnimationListener that started the shrink.
 */
package app.ui.items;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class HideOverlayListener extends AnimatorListenerAdapter {
    public final LikeAnimationListener animationListener;

    public HideOverlayListener(LikeAnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        animationListener.listener.holder.likeOverlayContainer.setVisibility(View.GONE);
    }
}
