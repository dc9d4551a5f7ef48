package app.ui;

import android.content.Context;
import android.view.View;

import com.beltevik.lansator.R;

/**
 * The item menus shared by the full-screen and local preview screens: the options popup, the echo toggle and the
 * tilt count listener.
 */
public final class ItemActions {

    private ItemActions() {
    }

    /** Hears the tilt counts flushed for an item (null stops listening). */
    public static void setTiltListener(String lansatorId, app.request.tilt.TiltCounterPool.FlushListener listener) {
        app.request.tilt.TiltCounterPool.InstanceHolder.INSTANCE.getCounter(lansatorId).setOnFlushListener(listener);
    }

    /**
     * The item options menu at the bottom of the screen: report (1), share (2), copy link (3), edit (4), delete (5),
     * export (6, enabled once the item is loaded). A tap goes to the handler with the row's id.
     */
    public static app.ui.callbacks.SimplePopupDialog<app.ui.items.OwnGalleryItem> showPopupDialog(View anchor,
            boolean report, boolean share, boolean copyLink, boolean edit, boolean delete, boolean export,
            boolean exportEnabled, app.feed.menu.SpanClickHandler handler) {
        Context context = anchor.getContext();
        app.ui.callbacks.SimplePopupDialog<app.ui.items.OwnGalleryItem> popup = new app.ui.callbacks.SimplePopupDialog<>(
                context, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, app.util.ViewUtils.dpToPx(4.0F));
        popup.setTitleVisible(false);
        popup.recyclerView.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(context));
        boolean[] shown = {report, share, copyLink, edit, delete, export};
        int[] titles = {R.string.m_REPORT, R.string.m_SHARE, R.string.m_COPY_LINK, R.string.m_EDIT, R.string.m_DELETE,
                R.string.m_EXPORT};
        for (int i = 0; i < shown.length; i++) {
            if (shown[i]) {
                app.ui.items.OwnGalleryItem item = new app.ui.items.OwnGalleryItem();
                item.withIdentifier(i + 1);
                item.title = context.getString(titles[i]);
                if (i == 5) {
                    item.withEnabled(exportEnabled);
                }
                popup.adapter.add(item);
            }
        }
        popup.adapterConfig.withSelectable(false);
        popup.adapterConfig.withOnClickListener(new app.feed.menu.GridItemClickListener(handler, popup));
        popup.setAnimationStyle(R.style.AnimationPopupWindow);
        popup.showAtLocation(anchor, android.view.Gravity.BOTTOM, 0, 0);
        popup.dimBackground();
        popup.clearBackground();
        popup.showCloseButton();
        return popup;
    }

    /**
     * Echoes the item, or takes the echo back: the counts change at once, then the request goes out. Private items
     * cannot be echoed. The listener hears whether the echo was just removed.
     */
    public static void toggleEcho(View v, app.model2.LansatorRecord record, app.model2.GalleryItem feedItem,
            app.di.Navigator navigator, boolean hasFeedItem, boolean fromFeed, app.feed.menu.OnEchoChangedListener listener) {
        if (record == null || !com.beltevik.lansator.AppController.instance.checkLoginOrRedirect()) {
            return;
        }
        if (record.isPrivate) {
            app.util.ViewUtils.showToast(v.getContext(), v.getContext().getString(R.string.m_CANNOT_SHARE_PRIV));
            return;
        }
        boolean removed = record.refyusedByMe;
        record.refyusedByMe = !removed;
        record.echoes += removed ? -1 : 1;
        if (!removed) {
            app.feed2.AnalyticsEvents.recordEvent("FeedEchoAction", 1);
        }
        app.api.LansatorApi.repost(record.lansatorId, response -> { }, error -> {
            record.refyusedByMe = removed;
            record.echoes -= removed ? -1 : 1;
            if (listener != null) {
                listener.onEchoChanged(record, !removed);
            }
        });
        if (listener != null) {
            listener.onEchoChanged(record, removed);
        }
    }
}
