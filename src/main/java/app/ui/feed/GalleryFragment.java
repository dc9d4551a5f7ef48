/*
 * Shows the feed of one gallery, optionally topped by two header rows, and keeps the gallery
 * metadata in the arguments bundle; getters read it, while network callbacks and events rewrite
 * it. wrapAdapter puts a HeaderAdapter in front of the feed adapter. setupAdapters then adds the
 * gallery card at header position 0 and the tab row at position 1, and updateHeader,
 * updatePostCount and GallerySubscribeCallback address the rows by those indexes. On each resume
 * the fragment redraws its top bar, asks whether the user is subscribed, and reloads the gallery
 * info, whose callback refreshes the header rows and top bar. For galleries the user owns, sticky
 * bus events reload the feed, remove one record, or rename the gallery.
 */
package app.ui.feed;

import com.mikepenz.fastadapter.AbstractAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.adapters.HeaderAdapter;
import okhttp3.ResponseBody;
import org.greenrobot.eventbus.Subscribe;
import retrofit2.Call;

import android.os.Bundle;
import android.view.View;

import app.util.AppUtils;
import app.api.ApiClient;
import app.api.LansatorApi;
import app.feed2.AppLog;
import app.model.Carrier;
import app.model.IndexedPayload;
import app.model.PayloadWrapper;
import app.model2.LansatorRecord;
import app.feed.menu.GalleryActionListener;
import app.model2.GalleryItem;
import app.model2.Result;
import app.share.RowOptions;
import app.task.LansatorGalleryLoader;
import app.task.PagedLoader;
import app.ui.explore.ChannelClickListener;
import app.ui.explore.ExploreGalleryItem;
import app.ui.explore.GalleryTabItem;
import app.ui.items.ActivityClickListener;
import app.ui.items.FeedItem;
import app.ui.items.FeedItemClickHandler;
import app.ui.items.ItemClickHandler;
import app.ui.items.MatchClickListener;
import app.ui.items.ProfileClickListener;
import app.ui.items.RefyuseClickListener;
import app.util.ViewUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.beltevik.lansator.R;

import java.util.Iterator;
import java.util.List;


import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryFragment extends BaseFeedFragment {

    public static final String TAG = GalleryFragment.class.getSimpleName();

    /**
     * Created in wrapAdapter; the header methods dereference it, so they depend on wrapAdapter
     * having run first.
     */
    public HeaderAdapter sectionAdapter;
    /**
     * Filled by GallerySubscribeCallback and copied into the header card by updateHeader.
     */
    public boolean isSubscribed = false;

    @Override
    public void initViews() {
        // The share info's fields are copied from the arguments here and are not refreshed by this
        // class, so the handlers below keep the values from setup time.
        GalleryItem gallery = createShareInfo();
        fastAdapter.withEventHook(FeedItem.newDelegate(listener, gallery));
        fastAdapter.withEventHook(new ActivityClickListener(presenter));
        fastAdapter.withEventHook(new MatchClickListener(presenter));
        fastAdapter.withEventHook(new ItemClickHandler());
        FeedItemClickHandler.register(fastAdapter, new FeedItemClickHandler(gallery, presenter, true));
        fastAdapter.withEventHook(ExploreGalleryItem.createSubscribeHandler());
        fastAdapter.withEventHook(new ProfileClickListener(presenter));
        fastAdapter.withEventHook(new RefyuseClickListener(presenter));
        fastAdapter.withEventHook(new ChannelClickListener(presenter));
    }

    public GalleryItem createShareInfo() {
        GalleryItem item = new GalleryItem();
        item.uid = getGalleryId();
        item.title = getTitle();
        item.thumb = getThumb();
        item.subscribeable = isSubscribeable();
        item.categoryPublic = isPublic();
        item.ownGalleries = isOwn();
        return item;
    }

    public final void updateHeaderMenu() {
        if (callback != null) {
            RowOptions options = new RowOptions();
            options.setShowBack(true);
            options.setRightIcon(R.drawable.ico_more_vert);
            options.onRightClick = shareClickListener;
            options.title = getTitle();
            options.onTitleClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewUtils.scrollToTop(recyclerView);
                }
            };
            // reset is applied to galleries that can't be subscribed to and to the gallery
            // currently used as live wallpaper.
            if (!isSubscribeable() || LansatorGalleryLoader.isCurrentLiveWallpaper(getGalleryId(), getTitle())) {
                options.reset();
            }
            // The divider appears only when there is no header.
            options.showDivider = !isHeaderShown();
            callback.onOptionsChanged(options);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeaderMenu();

        AppUtils.checkChannelSubscription(getGalleryId(), "1",
                new GallerySubscribeCallback(this),
                new GallerySubscribeErrorListener(this));

        loadGalleryInfo();
    }

    /**
     * Being a sticky subscription, it also receives the last posted event of this type when the
     * fragment registers. For an owned gallery with this id, the feed is reloaded and the stored
     * count drops by one, floored at zero so a count of 0 stays 0.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(PayloadWrapper wrap) {
        if (isOwn() && itemAdapter != null) {
            GalleryItem item = wrap.payload;
            if (item != null && item.uid.equals(getGalleryId())) {
                List<LansatorRecord> items = getItems();
                if (items != null) {
                    loadPage(getLoaderId());
                    setCount(Math.max(0, getCount() - 1));
                    updatePostCount();
                }
            }
        }
    }

    /**
     * Removes the first loaded record whose hashCode field equals the event index from both the
     * loaded list and the adapter, then lowers the count by one.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(IndexedPayload wrap) {
        if (isOwn() && itemAdapter != null) {
            GalleryItem item = wrap.payload;
            if (item != null && item.uid.equals(getGalleryId())) {
                List<LansatorRecord> items = getItems();
                if (items != null) {
                    Iterator<LansatorRecord> iterator = items.iterator();
                    int pos = 0;
                    while (iterator.hasNext()) {
                        if (iterator.next().hashCode == wrap.index) {
                            iterator.remove();
                            // pos counts within the feed list; getGlobalPosition shifts it past
                            // the header rows so the matching adapter row is removed.
                            itemAdapter.remove(itemAdapter.getGlobalPosition(pos));
                            setCount(Math.max(0, getCount() - 1));
                            updatePostCount();
                            return;
                        }
                        pos++;
                    }
                }
            }
        }
    }

    /**
     * Stores the new title and public flag in the arguments and redraws the top bar. Nothing
     * happens if items haven't loaded or the arguments are gone.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Carrier wrap) {
        if (isOwn() && itemAdapter != null) {
            GalleryItem item = wrap.payload;
            if (item != null && item.uid.equals(getGalleryId())) {
                List<LansatorRecord> items = getItems();
                if (items != null && getArguments() != null) {
                    getArguments().putString("BUNDLE_TITLE", wrap.payload.title);
                    getArguments().putBoolean("BUNDLE_IS_PUBLIC", wrap.payload.categoryPublic);
                    updateHeaderMenu();
                }
            }
        }
    }

    /**
     * Reads id, title and description from the arguments at tap time, so the menu reflects renames
     * made after setup.
     */
    public View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String galleryId = getGalleryId();
            String title = getTitle();
            String desc = getDescription();
            GalleryActionListener.showMenu(v, galleryId, title, desc, presenter, isOwn(), isPublic());
        }
    };

    /**
     * A null argument leaves its key out, so the getter default applies: not own, header shown,
     * not subscribable, not public, empty title and description, and no thumb.
     */
    public static GalleryFragment newInstance(String uid, String title, String description, String thumb,
                                              Boolean isOwn, Boolean showHeader,
                                              Boolean isSubscribeable, Boolean isPublic) {
        GalleryFragment f = new GalleryFragment();
        Bundle b = new Bundle();
        b.putString("BUNDLE_GALLERY", uid);
        if (title != null) {
            b.putString("BUNDLE_TITLE", title);
        }
        if (description != null) {
            b.putString("BUNDLE_DESCRIPTION", description);
        }
        if (thumb != null) {
            b.putString("BUNDLE_THUMB", thumb);
        }
        if (isOwn != null) {
            b.putBoolean("BUNDLE_IS_OWN", isOwn);
        }
        if (showHeader != null) {
            b.putBoolean("BUNDLE_SHOW_HEADER", showHeader);
        }
        if (isSubscribeable != null) {
            b.putBoolean("BUNDLE_IS_SUBSCRIBEABLE", isSubscribeable);
        }
        if (isPublic != null) {
            b.putBoolean("BUNDLE_IS_PUBLIC", isPublic);
        }
        f.setArguments(b);
        return f;
    }

    /**
     * The header rows must exist before updateHeader fills the card at position 0, so
     * setupAdapters runs first.
     */
    @Override
    public void resetLoaderId() {
        super.resetLoaderId();
        setupAdapters();
        updateHeader();
    }

    public int getCount() {
        return getArguments().getInt("BUNDLE_COUNT", 0);
    }

    public String getDescription() {
        return getArguments().getString("BUNDLE_DESCRIPTION", "");
    }

    public String getDisplayName() {
        return getArguments().getString("BUNDLE_DISPLAY", "");
    }

    public String getGalleryId() {
        return getArguments().getString("BUNDLE_GALLERY");
    }

    @Override
    public AbstractAdapter wrapAdapter(AbstractAdapter adapter) {
        sectionAdapter = new HeaderAdapter<>();
        sectionAdapter.wrap(adapter);
        return sectionAdapter;
    }

    public String getThumb() {
        return getArguments().getString("BUNDLE_THUMB");
    }

    public String getTitle() {
        return getArguments().getString("BUNDLE_TITLE", "");
    }

    @Override
    public PagedLoader.PageProvider<LansatorRecord> createLoader(int loaderId) {
        return new PagedLoader.PageProvider<LansatorRecord>() {
            @Override
            public Result<LansatorRecord> loadPage(PagedLoader.PageState pageState) {
                Integer pageSlot = null;
                Long timeSlot = null;

                // Offset paging by default: page index 2 with size 24, for example, starts at
                // entry 48. A page carrying a positive timestamp switches to time-based paging and
                // drops the offset.
                pageSlot = pageState.pageIndex * pageState.pageSize;
                if (pageState.page != null &&
                        pageState.page.timestamp != null &&
                        pageState.page.timestamp > 0) {
                    pageSlot = null;
                    timeSlot = pageState.page.timestamp;
                }

                Call<ResponseBody> wrapper =
                        ApiClient.getInstance().dataApi.getCategoryFeed(getGalleryId(),
                                pageState.pageSize, pageSlot, timeSlot, getTopSlot(), getBottomSlot());

                return parseFeedResponse(wrapper);
            }
        };
    }

    /**
     * Relies on the tab row having been added second by setupAdapters; with the header hidden no
     * rows exist, hence the early return.
     */
    public void updatePostCount() {
        if (!isHeaderShown()) {
            return;
        }
        GalleryTabItem tabItem = (GalleryTabItem) sectionAdapter.getAdapterItem(1);
        tabItem.count = getCount();
        tabItem.firstLabel = getString(R.string.m_USERCELL_POST);
        tabItem.secondLabel = getString(R.string.m_FYUSES);
        fastAdapter.notifyAdapterItemChanged(1);
    }

    public void updateHeader() {
        if (!isHeaderShown()) {
            return;
        }

        // Copies the subscription state and the owner name and thumb into the card. It runs again
        // after each info load, so the card follows the latest response.
        ExploreGalleryItem galleryItem = (ExploreGalleryItem) sectionAdapter.getAdapterItem(0);
        galleryItem.channelId = getGalleryId();
        galleryItem.subscribed = isSubscribed;
        galleryItem.autoShowSubscribe = isSubscribeable();
        galleryItem.hideSubscribe = isOwn();
        galleryItem.userName = getDisplayName();
        galleryItem.profileImageUrl = getThumb();
        fastAdapter.notifyAdapterItemChanged(0);
    }

    public void setupAdapters() {
        if (!isHeaderShown()) {
            return;
        }

        // Adding the card before the tab row fixes the indexes 0 and 1 that the update methods
        // rely on.
        sectionAdapter.add(new IItem[]{new ExploreGalleryItem()});
        sectionAdapter.add(new IItem[]{new GalleryTabItem()});
    }

    public void setCount(int count) {
        getArguments().putInt("BUNDLE_COUNT", count);
    }

    public boolean isOwn() {
        return getArguments().getBoolean("BUNDLE_IS_OWN", false);
    }

    public boolean isPublic() {
        return getArguments().getBoolean("BUNDLE_IS_PUBLIC", false);
    }

    public boolean isSubscribeable() {
        return getArguments().getBoolean("BUNDLE_IS_SUBSCRIBEABLE", false);
    }

    /**
     * Fetches the gallery info and writes it into the arguments: the owner's display name and
     * thumb always, the description and post count only when the response has them.
     */
    public void loadGalleryInfo() {
        LansatorApi.getCategoryInfo(getGalleryId(),
                new Response.Listener() {
                    @Override
                    public void onResponse(Object obj) {
                        JSONObject response = (JSONObject) obj;
                        // Ignores a response that arrives after the fragment is detached, because
                        // getString and the header updates need an attached fragment.
                        if (response != null && isAdded()) {
                            try {
                                // A missing "entry", "o", "f", "g" or "t" key throws and is only
                                // logged; values stored before the throw remain in the arguments.
                                JSONObject categoryObject = response.getJSONObject("entry");
                                AppLog.logDebug(TAG, "response " + response);
                                JSONObject profileOwner = categoryObject.getJSONObject("o");
                                getArguments().putString("BUNDLE_DISPLAY", profileOwner.getString("f"));
                                getArguments().putString("BUNDLE_THUMB", profileOwner.getString("g"));

                                if (categoryObject.has("c")) {
                                    String description = categoryObject.getString("c");
                                    getArguments().putString("BUNDLE_DESCRIPTION", description);
                                }
                                if (categoryObject.has("f")) {
                                    getArguments().putInt("BUNDLE_COUNT", categoryObject.getInt("f"));
                                }

                                // The header is refreshed before the title is read, because the
                                // title appears only in the top bar redrawn below.
                                updateHeader();

                                updatePostCount();

                                String categoryDisplayName = categoryObject.getString("t");
                                // An empty server title keeps the existing one.
                                if (categoryDisplayName != null && !categoryDisplayName.isEmpty()) {
                                    getArguments().putString("BUNDLE_TITLE", categoryDisplayName);
                                }
                                // The live wallpaper gallery always shows a fixed localized title
                                // instead of its server name.
                                if (LansatorGalleryLoader.isCurrentLiveWallpaper(getGalleryId(), getTitle())) {
                                    getArguments().putString("BUNDLE_TITLE", getString(R.string.m_LIVE_WALLPAPER_GALLERY));
                                }

                                updateHeaderMenu();

                            } catch (JSONException e) {
                                AppLog.logDebug(TAG, "JSONException " + e);
                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppLog.logError(TAG, "onErrorResponse " + error);
                    }
                }
        );
    }

    /**
     * The header is shown unless the arguments explicitly turn it off.
     */
    public boolean isHeaderShown() {
        return getArguments().getBoolean("BUNDLE_SHOW_HEADER", true);
    }
}
