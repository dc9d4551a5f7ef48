/*
 * Binds a feed match card whose view is a RemoteAppLansatorView, loaded through a RequestManager
 * owned by each holder. On bind, the card's layout params come from computeItemSize, which the
 * header and landscape cards override. The record's thumbnail bitmap becomes the placeholder, and
 * a load of the record's lansatorId starts into the view with playerListener attached. On unbind
 * the view is recycled and the request is cleared through the RenderMarker kept on the holder.
 * Each variant returns its own getType id, so RecyclerView keeps each variant's holders in a
 * separate pool.
 */
package app.ui.feed2;

import com.mikepenz.fastadapter.items.GenericAbstractItem;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.common.LansatorLoaderFactory;
import app.common.RequestBuilder;
import app.common.RequestListener;
import app.common.RequestManager;
import app.feed2.AppLog;
import app.model2.LansatorRecord;
import app.render.marker.RenderMarker;
import app.util.AppUtils;
import app.util.ViewUtils;


import com.beltevik.lansator.R;
import com.beltevik.sdk.viewer.view.RemoteAppLansatorView;
import com.beltevik.sdk.viewer.LansatorException;

import java.util.List;

public class FeedMatchItem extends GenericAbstractItem<LansatorRecord, FeedMatchItem, FeedMatchItem.MatchHolder> {

    /**
     * Card size and horizontal margin in pixels.
     */
    public static class ItemSize {
        public int width;
        public int height;
        public int horizontalMargin;
    }

    /**
     * Reset to false at the start of each bind and set to true only in onResourceReady, so it
     * tells whether the latest load for this item has finished.
     */
    public boolean playerReady = false;
    public RequestListener playerListener = new RequestListener() {
        @Override
        public void onProgress(int percent) {

        }

        @Override
        public boolean onLoadFailed(LansatorException e, Object model) {
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource) {
            AppLog.logError(FeedMatchItem.logTag(), "ready: "+resource);
                playerReady = true;
            return false;
        }
    };

    public static String logTag() {
        return "FeedMatchItem";
    }

    public FeedMatchItem(LansatorRecord data) {
        super(data);
    }

    public int getLayoutRes(){
        return R.layout.feed_match;
    }
    public int getType() {
        return R.id.feed_match_portrait;
    }

    @Override
    public void bindView(MatchHolder holder, List<Object> list) {
        // Subclasses change binding by overriding bindMatchHolder, as the header card does to hide
        // the match button.
        bindMatchHolder(holder, list);
    }

    public void bindMatchHolder(MatchHolder vh, List list) {
        final View v = vh.itemView;
        v.setSelected(isSelected());
        Context context = v.getContext();
        // When this check on the context fails, nothing is bound. The holder creates requestManager
        // under the same check, so the load below never runs with a null cache.
        if (!AppUtils.isValidContext(context)) return;

        LansatorRecord rec = getModel();
        ItemSize size = null;
        if (vh.cardView != null) {
            Boolean lastPortrait = vh.lastPortrait;
            // Layout params are rewritten only when the holder has no recorded orientation or the
            // recorded one differs from the record's rotation; otherwise the earlier size stays.
            if (lastPortrait == null || lastPortrait.booleanValue() != rec.isPortraitRotation()) {
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) vh.cardView.getLayoutParams();
                size = this.computeItemSize(context, rec.isPortraitRotation());
                lp.height = size.height;
                lp.width = size.width;
                // Left and right margins are equal, so the card sits centered in its slot.
                lp.rightMargin = lp.leftMargin = size.horizontalMargin;
                vh.cardView.setLayoutParams(lp);
            }
        }
        playerReady = false;
        final LansatorRecord.Thumbnail thumb = rec.thumb;
        if (thumb != null) vh.lansatorView.setPlaceHolder(thumb.bitmap);

        RequestBuilder fb = vh.requestManager.load(rec.lansatorId);
        fb.listener = playerListener;
        // The returned handle is kept so that unbindView can clear this exact request.
        vh.renderMarker = fb.intoView(vh.lansatorView);
    }

    @Override
    public void unbindView(MatchHolder vh) {
        // requestManager is null when the context check failed at construction, so clearing is skipped
        // in that case.
        vh.lansatorView.recycle();
        RequestManager cache = vh.requestManager;
        if (cache != null) {
            cache.clear(vh.renderMarker);
        }
    }

    /** Compute the card size and horizontal margin from the screen width (two columns). */
    public ItemSize computeItemSize(Context context, boolean portrait) {
        ItemSize result = new ItemSize();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final int screenWidth = dm.widthPixels;
        final double aspect = 0.5633802816901409; // portrait width / height
        final int columns = 2;
        result.horizontalMargin = ViewUtils.dpToPx(2);
        // On a 1080 px screen where dpToPx(2) returns 6, the width is 1080 / 2 - 12 = 528 and the
        // height is (int)(528 / 0.5633…) = 937. 528 plus two 6 px margins is 540, so two cards
        // fill a row.
        result.width = screenWidth / columns - result.horizontalMargin * 2;
        result.height = (int) (result.width / aspect);
        return result;
    }

    @Override
    public MatchHolder getViewHolder(View v) {
        return new MatchHolder(v);
    }


    public static class MatchHolder extends RecyclerView.ViewHolder {
        public RequestManager requestManager;
        public RenderMarker renderMarker;

        public RemoteAppLansatorView lansatorView;
        public CardView cardView;
        public Boolean lastPortrait;
        public View matchButton;

        public MatchHolder(View v) {
            super(v);
            if (AppUtils.isValidContext(v.getContext())) requestManager = LansatorLoaderFactory.create(v.getContext());

            cardView = (CardView) v.findViewById(R.id.cardview);
            lansatorView = (RemoteAppLansatorView) v.findViewById(R.id.lansator_view);
            matchButton = v.findViewById(R.id.match_button);
        }

    }
}
