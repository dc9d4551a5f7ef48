/*
 * Keeps the user's galleries in a static list and runs the server calls that create, edit, delete
 * and fill them. Create, edit and delete queue signed POST requests through AppController. Their
 * listeners notify the caller, post an event on AppController.eventBus and call refreshGalleries,
 * which fetches the profile so parseGalleries can clear and rebuild the list. Adding or removing a
 * lansator goes through AppUtils and adjusts fyuses on the passed item, then copies the count into
 * the list entry with the same uid.
 */
package app.api;

import android.widget.Toast;

import app.BuildFlags;
import app.errors.CategoriesNotFoundException;
import app.feed2.AppLog;
import app.feed.menu.FeedItemActionListener;
import app.feed.menu.FeedRefreshCallback;
import app.model.Carrier;
import app.model.IndexedPayload;
import app.model.Label;
import app.model.PayloadHolder;
import app.model.PayloadWrapper;
import app.model2.LansatorRecord;
import app.model2.GalleryItem;
import app.net.NetDefaults;
import app.share.Dismissable;
import app.share.Tappable;
import app.util.ViewUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryManager {

    /**
     * Shared by every method here and returned as is by getGalleries, so callers see and can
     * change the live list. parseGalleries replaces its contents wholesale.
     */
    public static List<GalleryItem> galleries = new ArrayList<>();

    public static String getLogTag() {
        return "GalleryManager";
    }

    /**
     * Appends without checking uid, so storing an item already present creates a duplicate until
     * the next parse rebuilds the list.
     */
    public static void storeGallery(GalleryItem testGallery) {
        galleries.add(testGallery);
    }

    public static void clearGalleries() {
        galleries.clear();
    }

    /**
     * The lansator can be added only after the server has returned the new gallery's uid.
     */
    public static void createGalleryAndAdd(final GalleryItem gallery, final String fuseId) {
        // The item is stored at once, though the refresh started by createGallery may later
        // replace the list with server data. The count is set to 0 so that the increment in
        // addFuseToGallery starts from an empty gallery.
        GalleryManager.createGallery(gallery, new Dismissable() {
            @Override
            public void onSuccess(GalleryItem newGallery) {
                // pass the category to store new id
                GalleryManager.storeGallery(newGallery);
                newGallery.fyuses = 0;
                GalleryManager.addFuseToGallery(newGallery, fuseId);
            }
        });
    }

    /**
     * Posts the gallery. On a positive success it fills in the local item from the reply, then
     * tells callback, shows a toast and posts a PayloadHolder.
     */
    public static void createGallery(final GalleryItem gallery, final Dismissable callback) {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLog.logDebug(getLogTag(), "onResponse " + response);
                if (response != null) {
                    try {
                        JSONObject result = new JSONObject(response);
                        // A reply without "success", or with a positive success but no "i", throws
                        // and is only logged, so neither the callback nor the refresh runs.
                        int success = result.getInt("success");
                        // The refresh after this block runs for any success value that parsed,
                        // including zero.
                        if (success > 0) {
                            // fill in the local entry for the new gallery
                            gallery.uid = result.getString("i");
                            gallery.ownGalleries = true;
                            gallery.setSubscribeable(true);
                            // The date is in whole seconds since the epoch, cast to int.
                            gallery.setDate((int) (System.currentTimeMillis() / 1000));

                            if (callback != null) {
                                callback.onSuccess(gallery);
                            }

                            ViewUtils.showToast(AppController.instance.getApplicationContext(),
                                    AppController.instance.getApplicationContext().getResources()
                                            .getString(R.string.m_GALLERY_CREATED));


                            // create post for display
                            AppController.eventBus.post(new PayloadHolder(gallery));

                        }
                        // refresh categories
                        GalleryManager.refreshGalleries();
                    } catch (JSONException e) {
                        AppLog.logException(e);
                    }
                }
            }
        };

        Response.ErrorListener errorListener = NetDefaults.errorListener;

        String url = "https://www.service.example/api/1.4/user/category/make?access_token=" + AppController.getAccessToken() + "&key=";
        // The signing input is null here, not the access token that the URL carries.
        String signingKey = ApiCrypto.buildSignedQuery(null);
        url += signingKey;

        GalleryCreateRequest request = new GalleryCreateRequest(Request.Method.POST, url, listener, errorListener, gallery);

        AppController.instance.addToRequestQueue(request);
    }

    public static void refreshGalleries() {

        // Does nothing when no user is logged in. Otherwise it fetches the profile for
        // AppController's gallery key and rebuilds the list from it.
        if (!AppController.isUserLoggedIn()) {
            return;
        }

        LansatorApi.getProfile(AppController.instance.getGalleryKey(), true,  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                if (result != null) {
                    try {
                        parseGalleries(result);
                    } catch (JSONException e) {
                        // malformed response, keep the current galleries
                    } catch (CategoriesNotFoundException e) {
                        // A reply that reports no categories, or lacks the count, empties the
                        // local list.
                        clearGalleries();
                    }
                }
            }

        }, NetDefaults.errorListener);
    }

    public static List<GalleryItem> getGalleries() {
        return galleries;
    }

    public static List<GalleryItem> getVisibleGalleries() {
        // Builds a new list, so removing from it leaves the shared list intact. Entries whose date
        // is -2 and the live wallpaper gallery are left out.
        List<GalleryItem> visibleGalleries = new ArrayList<>();
        for (GalleryItem cat: GalleryManager.galleries) {
            if (cat.date != -2 && !cat.isLiveWallpaper()) {
                visibleGalleries.add(cat);
            }
        }
        return visibleGalleries;
    }

    public static void parseGalleries(JSONObject result) throws JSONException, CategoriesNotFoundException {
        // success is read first and throws JSONException if absent. A missing or non-positive
        // categories count throws CategoriesNotFoundException instead. The list is cleared and
        // refilled only when both are positive, so success 0 with categories 3 leaves it
        // untouched.
        int success = result.getInt("success");
        int categories;
        try {
            categories = result.getInt("categories");
            if (categories < 1) {
                throw new CategoriesNotFoundException();
            }
        } catch (JSONException e) {
            throw new CategoriesNotFoundException();
        }
        if (success > 0 && categories > 0) {
            JSONArray entries = result.getJSONArray("entries");
            clearGalleries();
            int length = entries.length();
            for (int i = 0; i < length; i++) {
                JSONObject entry = (JSONObject) entries.get(i);
                GalleryItem gallery = new GalleryItem(entry);
                gallery.ownGalleries = true;
                if (gallery.isLiveWallpaper()) {
                    // The live wallpaper gallery gets a localized title, and its uid is recorded
                    // in AppController even when the build flag below keeps it out of the list.
                    gallery.title = AppController.instance.getString(R.string.m_LIVE_WALLPAPER_GALLERY);
                    AppController.instance.setLiveWallpaperGalleryId(gallery.uid);
                }
                // the live wallpaper gallery is only kept when the feature is on
                if (!gallery.isLiveWallpaper() || BuildFlags.liveWallpaperEnabled) {
                    storeGallery(gallery);
                }
            }
        }
    }

    public static void updateGallery(GalleryItem gallery) {
        // Does nothing when no entry has that uid. When gallery is itself the list entry, the copy
        // changes nothing.
        List<GalleryItem> categories = getGalleries();
        for (GalleryItem c : categories) {
            // Matches by uid and copies only the lansator count into the first matching entry.
            if (c.uid.equals(gallery.uid)) {
                c.fyuses = gallery.fyuses;
                break;
            }
        }
    }

    public static void addFuseToGallery(final GalleryItem gallery, final String lansatorId) {
        // The reply is not parsed; the count is raised locally, so a gallery at 4 becomes 5. The
        // list entry with the same uid is then updated, and a PayloadWrapper carries the lansator
        // id and gallery to listeners. Errors are only logged.
        AppUtils.addToGallery(gallery.uid, lansatorId, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Toast.makeText(AppController.instance,
                        AppController.instance.getResources().getString(R.string.m_LANSATOR_ADD_GALLERY),
                        Toast.LENGTH_SHORT).show();
                gallery.fyuses++;
                updateGallery(gallery);
                AppController.eventBus.post(new PayloadWrapper(lansatorId, gallery));

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.logError(getLogTag(), error.toString());
            }
        });
    }

    public static void editGallery(final GalleryItem gallery, final Dismissable callback) {
        // Notifies callback only for a non-null reply, but refreshes the list and posts a Carrier
        // for every reply that reaches this listener.
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLog.logDebug(getLogTag(), getClass().getSimpleName() + response);
                if (callback != null && response != null) {
                    callback.onSuccess(gallery);
                }

                GalleryManager.refreshGalleries();
                AppController.eventBus.post(new Carrier(gallery));
            }
        };

        Response.ErrorListener errorListener = NetDefaults.errorListener;

        String url = "https://www.service.example/api/1.4/user/category/edit?access_token=" + AppController.getAccessToken() + "&key=";
        String signingKey = ApiCrypto.buildSignedQuery(null);
        url += signingKey;

        GalleryEditRequest request = new GalleryEditRequest(Request.Method.POST, url, listener, errorListener, gallery);

        AppController.instance.addToRequestQueue(request);
    }

    /**
     * callback must be null or a FeedRefreshCallback, since it is cast. The uid goes both in the
     * query and in the body. The Label event is posted as soon as the request is queued, before
     * the server answers.
     */
    public static void deleteGallery(final String uid, final Tappable callback) {
        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (callback != null && response != null) {
                    // update feed
                    ((FeedRefreshCallback) callback).onTap();

                }
                GalleryManager.refreshGalleries();
            }
        };

        Response.ErrorListener errorListener = NetDefaults.errorListener;

        String url = "https://www.service.example/api/1.4/user/category/del?access_token=" + AppController.getAccessToken() + "&key=";
        url += ApiCrypto.buildSignedQuery(null) + "&uid=" + uid;
        UidRequest request = new UidRequest(Request.Method.POST, url, listener, errorListener, uid);

        AppController.instance.addToRequestQueue(request);

        AppController.eventBus.post(new Label(uid));
    }

    public static void removeLansator(final LansatorRecord lansator, final GalleryItem fromCategory, final Tappable callback) {
        // The same cast rule applies to callback as in deleteGallery. Its feed's back stack is
        // popped only when refreshAfterRemove is set.
        AppUtils.removeFromGallery(fromCategory.uid, lansator.lansatorId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (callback != null) {
                    FeedItemActionListener action = ((FeedRefreshCallback) callback).feed;
                    if (action.refreshAfterRemove) {
                        action.feedRefresher.popBackStack();
                    }
                }

                // Clamped at zero: 3 becomes 2, and 0 stays 0.
                fromCategory.fyuses = Math.max(0, fromCategory.fyuses - 1);
                updateGallery(fromCategory);
                // The event carries the record's hashCode field and the updated gallery.
                AppController.eventBus.post(new IndexedPayload(lansator.hashCode, fromCategory));

            }
        }, NetDefaults.errorListener);
    }
}
