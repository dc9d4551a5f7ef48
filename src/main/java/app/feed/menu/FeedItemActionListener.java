package app.feed.menu;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;

import android.view.View;

import app.api.LansatorApi;
import app.api.GalleryManager;
import app.di.Navigator;
import app.feed2.AnalyticsEvents;
import app.ui.items.OwnGalleryItem;
import app.model.IndexedPayload;
import app.model.PayloadWrapper;
import app.model2.LansatorRecord;
import app.model2.GalleryItem;
import app.ui.callbacks.SimplePopupDialog;

import com.beltevik.lansator.AppController;

/**
 * Listens for actions for POPUP_MENUS in the GalleryView mode: report / remove etc.
 */
public final class FeedItemActionListener implements FastAdapter.OnClickListener {

    public final GalleryItem galleryItem;
    public final LansatorRecord lansator;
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

        // Every entry must be an OwnGalleryItem or the cast throws. a_4 selects the action.
        final OwnGalleryItem model = (OwnGalleryItem) entry;


        // Removal needs a gallery. Without one, the tap only dismisses the menu.
        if(model.getIdentifier() == 1) {
            if(galleryItem != null) {
                GalleryManager.removeLansator(this.lansator, this.galleryItem, new FeedRefreshCallback(this) );
            }

        }else if (model.getIdentifier() == 2){

            // add to a gallery
            GalleryItem fakeAdded = new GalleryItem();
            // Placeholder with a zero count handed to the gallery picker. The user's choice ends
            // in ShareLinkCallback.
            fakeAdded.fyuses = 0;

            ShareLinkCallback callback = new ShareLinkCallback(this);
            feedRefresher.openGalleryItem(fakeAdded, this.lansator.lansatorId, true, callback);


        }else if(model.getIdentifier() == 3){
            // add to a collection, or remove if already there
            if (AppController.instance.getGalleryManager().contains(this.lansator.lansatorId)){
                AppController.instance.getGalleryManager().remove(this.lansator.lansatorId);
                if (this.galleryItem != null) {
                    // Math.max keeps the count from going below 0.
                    this.galleryItem.fyuses = Math.max(0, galleryItem.fyuses - 1);
                    AppController.eventBus.post(new IndexedPayload(this.lansator.hashCode, this.galleryItem));
                }
                if (this.refreshAfterRemove){
                    feedRefresher.popBackStack();
                }
            }else {
                AppController.instance.getGalleryManager().add(this.lansator);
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
                // The flag is already flipped here, so the second argument is true exactly when
                // the echo was just removed.
                echoListener.onEchoChanged(lansator, !lansator.refyusedByMe);
            }

            LansatorApi.repost(this.lansator.lansatorId, response -> { }, new app.ui.NoOpListener(null));

        } else if(model.getIdentifier() != 5) {
            // Every value other than 1 to 5 is sent as a report. 5 only dismisses the menu.
            GalleryManager.reportLansator(model.lockState, this.lansator.lansatorId);
        }
        // Every branch reaches this point, so the menu closes after any action. The result is
        // always false.
        if (this.menuDialog.isShowing()) {
            this.menuDialog.dismiss();
        }
        return false;
    }

}
