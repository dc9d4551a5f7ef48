/*
 * Handles taps on a card's lansator view. A double tap on a record the user hasn't liked calls
 * FeedItem.toggleLike and plays the heart overlay, whose fade-out LikeAnimationListener and
 * HideOverlayListener drive. A single tap hands the record to the delegate's bind listener.
 */
package app.ui.items;

import com.mikepenz.fastadapter.FastAdapter;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import app.config.FeatureFlags;
import app.lansator.control.GestureListener;


/**
 * Gesture listener that animates a like on double tap and binds the lansator on single tap.
 */
public class LikeGestureListener extends GestureListener {

    public final FeedItemDelegate delegate;
    public final FeedItem.ViewHolder holder;
    public final View view;
    public final Drawable activeDrawable;
    public final Drawable inactiveDrawable;

    public LikeGestureListener(FeedItemDelegate delegate,
                               FeedItem.ViewHolder holder,
                               View view,
                               Drawable activeDrawable,
                               Drawable inactiveDrawable) {
        this.delegate = delegate;
        this.holder = holder;
        this.view = view;
        this.activeDrawable = activeDrawable;
        this.inactiveDrawable = inactiveDrawable;
    }

    /**
     * A double tap only likes; on a record already liked it does nothing, so it never unlikes. The
     * drawable follows the state after toggleLike, so the light heart shows if the login check
     * left the record unliked.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        FastAdapter adapter = delegate.getFastAdapter(holder);
        final FeedItem item = delegate.getItem(holder);
        if (item != null
                && item.getModel() != null
                && !item.getModel().likedByMe) {
            holder.likeOverlay.setAlpha(0f);
            holder.likeOverlay.setScaleX(0f);
            holder.likeOverlay.setScaleY(0f);
            holder.likeOverlayContainer.setAlpha(0f);

            int position = adapter.getHolderAdapterPosition(holder);
            FeedItem.toggleLike(adapter, position, holder.likeIcon, item);
            holder.likeOverlay.setImageDrawable(item.getModel().likedByMe ? activeDrawable : inactiveDrawable);
            // The start delay and listener are set again because the view's animator keeps the 300
            // ms delay and the listener from the last fade-out.
            holder.likeOverlay.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .setDuration(300)
                    .setStartDelay(0)
                    .setListener(new LikeAnimationListener(this))
                    .start();
            holder.likeOverlayContainer.animate()
                    .alpha(1f)
                    .setDuration(300)
                    .setStartDelay(0)
                    .start();
            // The container is made visible after its alpha is set to 0, so it fades in rather
            // than flashing.
            holder.likeOverlayContainer.setVisibility(View.VISIBLE);
        }
        return super.onDoubleTap(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        FeedItem item = delegate.getItem(holder);
        // Opens only in debug mode or once the view reports its placeholder hidden; otherwise the
        // tap passes through without action.
        if (item != null && item.getModel() != null
                && (FeatureFlags.isDebugMode || holder.lansatorView.isPlaceHolderHidden())) {
            delegate.listener.onBind(view, item.getModel(), delegate.gallery);
        }
        return super.onSingleTapConfirmed(e);
    }
}
