/*
 * Applies the answer of a gallery subscription check. A value of 1 under "s" marks the owner
 * subscribed; when header rows exist, the card at position 0 is updated and rebound with the
 * "subscribeChanged" payload. Responses arriving after the fragment is detached are ignored.
 */
package app.ui.feed;

import app.feed2.AppLog;
import app.ui.explore.ExploreGalleryItem;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GallerySubscribeCallback implements Response.Listener {

    public final GalleryFragment owner;

    public GallerySubscribeCallback(GalleryFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onResponse(Object obj) {
        JSONObject response = (JSONObject) obj;
        AppLog.logDebug(GalleryFragment.TAG, "checkSubscriptionToChannel response= " + response);
        if (response != null && owner.isAdded()) {
            try {
                owner.isSubscribed = response.getInt("s") == 1;
                // With the header hidden no rows were added, so the count check keeps the card
                // cast from running.
                if (owner.sectionAdapter.getAdapterItemCount() != 0) {
                    ExploreGalleryItem galleryItem = (ExploreGalleryItem) owner.sectionAdapter.getAdapterItem(0);
                    galleryItem.subscribed = owner.isSubscribed;
                    owner.fastAdapter.notifyAdapterItemRangeChanged(0,1, "subscribeChanged");
                }
            } catch (JSONException e) {
                AppLog.logError(GalleryFragment.TAG, "checkSubscriptionToChannel JSONException" + e);
            }
        }
    }
}
