package app.feed.menu;

import app.api.GalleryManager;
import app.model2.GalleryItem;
import app.share.ItemSelectListener;

/**
 * Adds the listener's lansator to the gallery the user picks.
 */
public class ShareLinkCallback implements ItemSelectListener {
    public final FeedItemActionListener item;

    public ShareLinkCallback(FeedItemActionListener item) {
        this.item = item;
    }

    @Override
    public void onItemSelected(GalleryItem selectedItem) {
        // With a null lansatorId nothing is added.
        String lansatorId = this.item.lansator.lansatorId;
        if (lansatorId != null){ // can also be NULL!
            GalleryManager.createGalleryAndAdd(selectedItem, lansatorId);
        }
    }
}
