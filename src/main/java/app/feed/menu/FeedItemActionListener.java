/*
 * Builds and handles the popup action menu of a feed item. showMenu fills a SimplePopupDialog with
 * OwnGalleryItem rows whose identifiers name actions, then installs an instance of this listener
 * that holds the item, its gallery, the navigator and the popup itself. onClick maps the tapped
 * row's identifier to an action: removing from the gallery, picking a gallery to add to, toggling
 * the live wallpaper collection, toggling an echo with rollback on a failed request, or reporting.
 * Every onClick path ends by dismissing the popup and returning false.
 */
package app.feed.menu;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;

import android.view.View;
import android.widget.Toast;

import app.api.LansatorApi;
import app.api.GalleryManager;
import app.di.Navigator;
import app.feed2.AnalyticsEvents;
import app.ui.items.OwnGalleryItem;
import app.model.IndexedPayload;
import app.model.PayloadWrapper;
import app.model2.LansatorRecord;
import app.model2.GalleryItem;
import app.task.LansatorGalleryLoader;
import app.ui.callbacks.SimplePopupDialog;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;

/**
 * Listens for actions for POPUP_MENUS in the GalleryView mode: report / remove etc.
 */
public final class FeedItemActionListener implements FastAdapter.OnClickListener {

    /**
     * Gallery the item is shown in. It may be null; then action 1 does nothing and action 3 skips
     * the fyuses count update and the event post.
     */
    public final GalleryItem galleryItem;
    public final LansatorRecord lansator;
    /**
     * When true, a removal pops the navigator's back stack, through FeedRefreshCallback for action
     * 1 and directly for action 3.
     */
    public final boolean refreshAfterRemove;
    public final Navigator feedRefresher;
    public final OnEchoChangedListener echoListener;
    public final SimplePopupDialog menuDialog;

    public FeedItemActionListener(GalleryItem galleryItem, LansatorRecord lansator, boolean refreshAfterRemove, Navigator feedRefresher, OnEchoChangedListener echoListener, SimplePopupDialog menuDialog) {
        this.galleryItem = galleryItem;
        this.lansator = lansator;
        this.refreshAfterRemove = refreshAfterRemove;
        this.feedRefresher = feedRefresher;
        this.echoListener = echoListener;
        this.menuDialog = menuDialog;
    }

    @Override
    public boolean onClick(View view, IAdapter holder, IItem entry, int position) {

        // Every entry must be an OwnGalleryItem or the cast throws. Its identifier selects the action.
        final OwnGalleryItem model = (OwnGalleryItem) entry;


        if(model.getIdentifier() == 1) {
            if(galleryItem != null) {
                // FeedRefreshCallback pops the back stack only if refreshAfterRemove is set.
                GalleryManager.removeLansator(this.lansator, this.galleryItem, new FeedRefreshCallback(this) );
            }

        }else if (model.getIdentifier() == 2){

            // add to a gallery
            GalleryItem fakeAdded = new GalleryItem();
            // A blank GalleryItem with a zero count goes to the navigator. The gallery the user
            // then picks reaches ShareLinkCallback, which adds this item to it by lansatorId.
            fakeAdded.fyuses = 0;

            ShareLinkCallback callback = new ShareLinkCallback(this);
            feedRefresher.openGalleryItem(fakeAdded, this.lansator.lansatorId, true, callback);


        }else if(model.getIdentifier() == 3){
            // add to a collection, or remove if already there
            // The collection is the live wallpaper's gallery.
            LansatorGalleryLoader collection = new LansatorGalleryLoader(AppController.instance,
                    AppController.instance.getLiveWallpaper());
            // Membership is read again here, so the branch follows the collection's state at tap
            // time, not the row label chosen in showMenu.
            if (collection.containsLansator(this.lansator.lansatorId)){
                collection.removeLansator(this.lansator.lansatorId);
                if (this.galleryItem != null) {
                    // Clamped at zero: a count of 3 becomes 2, and a count of 0 stays 0.
                    this.galleryItem.fyuses = Math.max(0, galleryItem.fyuses - 1);
                    // The removal event is keyed by the record's hashCode field, while the add
                    // event below is keyed by lansatorId.
                    AppController.eventBus.post(new IndexedPayload(this.lansator.hashCode, this.galleryItem));
                }
                if (this.refreshAfterRemove){
                    feedRefresher.popBackStack();
                }
            }else {
                collection.addLansator(this.lansator);
                if (galleryItem != null) {
                    galleryItem.fyuses++;
                    AppController.eventBus.post(new PayloadWrapper(this.lansator.lansatorId, galleryItem));
                }
            }

        } else if (model.getIdentifier() == 4){ // toggle the echo

            // The local count and flag change before LansatorApi.repost is called. The analytics
            // event is recorded only when adding an echo.
            if (lansator.refyusedByMe){
                lansator.echoes--;
                lansator.refyusedByMe = false;
            } else {
                AnalyticsEvents.recordEvent("FeedEchoAction", 1);
                lansator.echoes++;
                lansator.refyusedByMe = true;
            }
            if (echoListener != null) {
                // The second argument is isDeletedNow, which is true after an echo is taken away.
                // Example: echoes 5 and not echoed becomes 6 and echoed, reported with false.
                echoListener.onEchoChanged(lansator, !lansator.refyusedByMe);
            }

            // Keeps the direction of this toggle for the error path. Continuing the example, a
            // failed add sets refyusedByMe back to false, subtracts one to return echoes to 5, and
            // reports isDeletedNow true.
            final boolean removed = !lansator.refyusedByMe;
            // The success handler is empty, so the local change already made is kept.
            LansatorApi.repost(this.lansator.lansatorId, response -> { }, error -> {
                lansator.refyusedByMe = removed;
                lansator.echoes += removed ? 1 : -1;
                if (echoListener != null) {
                    echoListener.onEchoChanged(lansator, !removed);
                }
            });

        } else if(model.getIdentifier() != 5) {
            // Every value other than 1 to 5 is sent as a report. 5 only dismisses the menu. The answer shows as
            // on the item screen (ReportLansatorListener).
            final android.content.Context context = view.getContext().getApplicationContext();
            LansatorApi.reportLansator(this.lansator.lansatorId, response -> {
                AnalyticsEvents.recordEvent("FeedLansatorReport", 1);
                Toast.makeText(context, R.string.m_REPORTED_LANSATOR, Toast.LENGTH_SHORT).show();
            }, error -> Toast.makeText(context, R.string.m_REPORT_ERR, Toast.LENGTH_SHORT).show());
        }
        // Runs for every identifier, including 5, which has no branch of its own above.
        if (this.menuDialog.isShowing()) {
            this.menuDialog.dismiss();
        }
        return false;
    }

    /**
     * The action menu of a feed item: remove from the shown gallery (inGallery, own gallery), add to
     * a new gallery, add to/remove from the live wallpaper collection, echo (others' public items),
     * report. The rows' identifiers are the actions of FeedItemActionListener.
     */
    public static void showMenu(View anchor, LansatorRecord lansator,
                                GalleryItem gallery, Navigator navigator, boolean inGallery,
                                boolean refreshAfterRemove, OnEchoChangedListener echoListener) {
        android.content.Context context = anchor.getContext();
        app.ui.callbacks.SimplePopupDialog<app.ui.items.OwnGalleryItem> popup =
                new app.ui.callbacks.SimplePopupDialog<>(context, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        app.util.ViewUtils.dpToPx(4.0F));
        popup.setTitleVisible(false);
        // A record with no owner counts as not own, so it gets the echo and report rows.
        boolean own = lansator.owner != null && lansator.owner.isSelf();
        // Row 1 needs an own gallery to be shown; ownGalleries is read from the gallery passed in.
        if (inGallery && gallery != null && gallery.ownGalleries) {
            addMenuRow(popup, 1, context.getString(R.string.m_REMOVE_FROM_GALLERY));
        }
        if (AppController.isUserLoggedIn()) {
            addMenuRow(popup, 2, context.getString(R.string.m_ADD_TO_GALLERY));
            // The row label follows the collection's membership at the moment the menu opens.
            boolean inCollection = new LansatorGalleryLoader(AppController.instance,
                    AppController.instance.getLiveWallpaper()).containsLansator(lansator.lansatorId);
            addMenuRow(popup, 3, context.getString(inCollection ? R.string.m_REMOVE_FROM_LIVE_WALLPAPER
                    : R.string.m_ADD_TO_LIVE_WALLPAPER));
            // Echo is offered only to a logged-in user, and only for a public item owned by
            // someone else.
            if (!own && !lansator.isPrivate) {
                addMenuRow(popup, 4, context.getString(lansator.refyusedByMe ? R.string.m_REMOVE_ECHO : R.string.m_ECHO));
            }
        }
        if (!own) {
            // Report uses identifier 6, which onClick sends to its catch-all report branch.
            addMenuRow(popup, 6, context.getString(R.string.m_REPORT));
        }
        // Cancel is always the last row; its identifier 5 only dismisses the popup.
        addMenuRow(popup, 5, context.getString(R.string.m_CANCEL));
        popup.adapterConfig.withSelectable(false);
        // The popup passes itself so onClick can dismiss it after any action, and gallery becomes
        // the listener's galleryItem.
        popup.adapterConfig.withOnClickListener(new FeedItemActionListener(gallery, lansator,
                refreshAfterRemove, navigator, echoListener, popup));
        popup.setAnimationStyle(R.style.AnimationPopupWindow);
        popup.showAtLocation(anchor, android.view.Gravity.BOTTOM, 0, 0);
        popup.dimBackground();
        popup.clearBackground();
    }

    /**
     * The identifier set here is the value that onClick compares with getIdentifier.
     */
    private static void addMenuRow(app.ui.callbacks.SimplePopupDialog<app.ui.items.OwnGalleryItem> popup, long id,
                                   String title) {
        app.ui.items.OwnGalleryItem row = new app.ui.items.OwnGalleryItem();
        row.withIdentifier(id);
        row.title = title;
        popup.adapter.add(row);
    }
}
