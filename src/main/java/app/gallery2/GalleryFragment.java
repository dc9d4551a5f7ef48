/*
 * Shows a user's galleries in a two-column grid loaded from the profile endpoint, with endless
 * scrolling turned off. For the user's own profile the list starts with a pinned create entry and
 * gives live wallpaper galleries a special place. Sticky EventBus events, handled on the main
 * thread, update, insert or remove entries in place and keep the item list and adapter rows in
 * step. A one-time recording flag makes the first result scroll the own grid down to its third
 * row.
 */
package app.gallery2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.api.GalleryManager;
import app.config.AppConstants;
import app.config.FeatureFlags;
import app.feed2.AppLog;
import app.model.Carrier;
import app.model.IndexedPayload;
import app.model.Label;
import app.model.PayloadHolder;
import app.model.PayloadWrapper;
import app.model2.GalleryItem;
import app.model2.Result;
import app.share.ActionListener;
import app.share.Selectable;
import app.task.PagedLoader;
import app.ui.BaseListFragment;
import app.ui.items.FeedProgressItem;
import app.ui.items.LansatorCollectionItem;
import app.ui.items.ShareClickListener;
import app.ui.items.ThrottledLansatorClickListener;
import app.ui.status.EmptyStateItem;
import app.util.ViewUtils;
import app.util2.StringUtil;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.utils.Function;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryFragment extends BaseListFragment<GalleryItem, LansatorCollectionItem>
    implements ActionListener {
    public static final String TAG = GalleryFragment.class.getSimpleName();

    /**
     * Selecting a gallery passes it to GalleryManager.createGallery, with null as the second
     * argument.
     */
    public Selectable itemListener = new Selectable() {
        public void onItemSelected(GalleryItem gallery) {
            GalleryManager.createGallery(gallery, null);
        }
    };

    /**
     * Static accessor for the adapter, used by the span lookup below.
     */
    public static FastAdapter getDataManager(GalleryFragment fragment) {
        return fragment.fastAdapter;
    }

    @Override
    public boolean useEndlessScroll() {
        return false;
    }

    @Override
    public void initViews() {
        // Both the click and the long-click listener receive isOwn() and the presenter; isOwn() is
        // read from the fragment arguments each time it is called.
        fastAdapter.withOnClickListener(new ThrottledLansatorClickListener(
                isOwn(), itemListener, presenter));
        fastAdapter.withOnLongClickListener(new ShareClickListener(isOwn(), presenter));
    }

    @Override
    public int getLoaderId() {
        return 0;
    }

    @Override
    public Function<GalleryItem, LansatorCollectionItem> createItemAdapter() {
        return new Function<GalleryItem, LansatorCollectionItem>() {
            @Override
            public LansatorCollectionItem apply(GalleryItem model) {
                return new LansatorCollectionItem(model);
            }
        };
    }

    @Override
    public int getPageSize() {
        return 100;
    }

    @Override
    public int getFirstPage() {
        return 20;
    }

    public String getUserId() {
        return getArguments().getString("BUNDLE_USER_ID");
    }

    public boolean isOwn() {
        return getArguments().getBoolean("BUNDLE_IS_OWN");
    }

    @Override
    public void handleResult(int loaderId, Result<GalleryItem> result) {
        // The base class handles the result first. The scroll runs only once, because the
        // recording flag is cleared as soon as the own list has at least three rows, for example
        // the create entry plus two galleries. It then brings row 2 into view and moves 48 dp
        // further down.
        super.handleResult(loaderId, result);

        if (FeatureFlags.isRecording && isOwn()) {
            if (itemAdapter != null && itemAdapter.getAdapterItemCount() >= 3) {
                FeatureFlags.isRecording = false;
                recyclerView.scrollToPosition(2);
                recyclerView.scrollBy(0, ViewUtils.dpToPx(48.0F));
            }
        }
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Progress and empty-state rows span both columns, and each gallery row takes one,
                // so galleries sit two to a line.
                return getDataManager(GalleryFragment.this).getItem(position)
                        instanceof FeedProgressItem ||
                    fastAdapter.getItem(position) instanceof EmptyStateItem ? 2 : 1;
            }
        });
        return manager;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feed_fragment, container, false);
    }

    @Override
    public PagedLoader.PageProvider<GalleryItem> createLoader(int id) {
        return new PagedLoader.PageProvider<GalleryItem>() {
            @Override
            public Result<GalleryItem> loadPage(PagedLoader.PageState pageState) {
                // The third argument is 1 only for the own list with the debug overlay on, and
                // null otherwise. Only the page size is sent; no offset is passed.
                Call<ResponseBody> res = ApiClient.getInstance().dataApi.getUserProfile(getUserId(),
                        pageState.pageSize, isOwn() && AppConstants.enableDebugOverlay ? Integer.valueOf(1) : null);
                Result<GalleryItem> result = new Result<>();
                result.data = new ArrayList<>();
                if (isOwn()) {
                    // The create entry is added before the request runs, so it stays even when
                    // loading fails.
                    GalleryItem create = new GalleryItem();
                    create.ownGalleries = true;
                    create.title = AppController.instance.getString(R.string.m_CREATE_GALLERY);
                    create.pinned = true;

                    result.data.add(create);
                }
                try {
                    ResponseBody body = res.execute().body();
                    List<GalleryItem> items = new ArrayList<>();
                    JSONObject root = new JSONObject(body.string());
                    JSONArray entriesArray = root.getJSONArray("entries");
                    for (int i = 0; i < entriesArray.length(); i++) {
                        JSONObject entryJSON = (JSONObject) entriesArray.get(i);
                        GalleryItem item = new GalleryItem(entryJSON);
                        // On the own list every loaded gallery is marked as own, like the create
                        // entry.
                        if (isOwn()) item.ownGalleries = true;

                        // Live wallpaper galleries are dropped unless the debug overlay is on, and
                        // even then only the own list keeps one. A kept one is retitled, passed to
                        // switchLiveWallpaper and placed at index 1, right after the first regular
                        // gallery. If no gallery came before it, it is not added, though
                        // switchLiveWallpaper has already run. So entries A, LW, B give A, LW, B,
                        // while LW, A give only A.
                        if (!item.isLiveWallpaper() || AppConstants.enableDebugOverlay) {
                            if (item.isLiveWallpaper()) {
                                if (isOwn()) {
                                    item.title = AppController.instance.getString(R.string.m_LIVE_WALLPAPER_GALLERY);
                                    AppController.instance.switchLiveWallpaper(item.uid);

                                    if (items.size() >= 1) {
                                        items.add(1, item);
                                    }
                                }
                            } else {
                                items.add(item);
                            }
                        }
                    }
                    // Loaded items are added only after the whole array has been parsed, so any
                    // failure leaves just the create entry on the own list and sets result.error.
                    result.data.addAll(items);
                } catch (Exception e) {
                    result.error = e;
                    AppLog.logVerbose(TAG, StringUtil.newBuilder("load from web exception: ").append(e.toString())
                            .toString());
                }
                return result;
            }
        };
    }

    @Override
    public void onAction() {
        // Scrolls the grid back to the top when the action fires.
        ViewUtils.scrollToTop(recyclerView);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(PayloadWrapper event) {
        // Each handler returns early unless this is the own list and the adapter exists. pos is
        // the index in getItems(), passed to itemAdapter.getGlobalPosition for the row.
        if (!isOwn() || itemAdapter == null) return;

        List<GalleryItem> items = getItems();
        if (items != null) {
            int pos = 0;
            for (GalleryItem item : items) {
                // Only the first gallery with a matching uid is updated; a uid not in the list
                // changes nothing.
                if (item.uid.equals(event.payload.uid)) {
                    item.fyuses = event.payload.fyuses;
                    fastAdapter.notifyAdapterItemChanged(itemAdapter.getGlobalPosition(pos));
                    return;
                }
                pos += 1;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(IndexedPayload event) {
        // This handler also returns early when the payload is null; otherwise it matches and
        // updates in the same way as the PayloadWrapper handler.
        if (!isOwn() || itemAdapter == null || event.payload == null) return;

        List<GalleryItem> items = getItems();
        if (items != null) {
            int pos = 0;
            for (GalleryItem item : items) {
                if (item.uid.equals(event.payload.uid)) {
                    item.fyuses = event.payload.fyuses;
                    fastAdapter.notifyAdapterItemChanged(itemAdapter.getGlobalPosition(pos));
                    return;
                }
                pos += 1;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(PayloadHolder holder) {
        if (!isOwn() || itemAdapter == null) return;

        List<GalleryItem> items = getItems();
        if (items != null) {
            // Inserts at index 2, or 3 with the debug overlay on, in both the list and the
            // adapter. A shorter list gets the entry appended at its end instead.
            int index = Math.min(AppConstants.enableDebugOverlay ? 3 : 2, items.size());
            // The list entry and the adapter row are inserted at the same index so their positions
            // stay aligned.
            items.add(index, holder.payload);
            itemAdapter.addModel(itemAdapter.getGlobalPosition(index), new GalleryItem[]{holder.payload});
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(Label event) {
        if (!isOwn() || itemAdapter == null) return;

        List<GalleryItem> items = getItems();
        if (items != null) {
            int pos = 0;
            // pos advances in the loop header, so it always equals the index of the item just
            // read. The label's text is compared with gallery uids, and the match is removed from
            // both the list and the adapter.
            for (Iterator<GalleryItem> iterator = items.iterator();
                 iterator.hasNext(); pos += 1) {
                GalleryItem item = iterator.next();
                if (item.uid.equals(event.text)) {
                    iterator.remove();
                    itemAdapter.remove(itemAdapter.getGlobalPosition(pos));
                    return;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(Carrier event) {
        if (!isOwn() || itemAdapter == null) return;

        List<GalleryItem> items = getItems();
        if (items != null) {
            int pos = 0;
            for (GalleryItem item : items) {
                if (item.uid.equals(event.payload.uid)) {
                    GalleryItem payload = event.payload;
                    // Copies fyuses, title, description and public category onto the first
                    // matching gallery, then refreshes only that row.
                    item.fyuses = payload.fyuses;
                    item.title = payload.title;
                    item.description = payload.description;
                    item.categoryPublic = payload.categoryPublic;
                    fastAdapter.notifyAdapterItemChanged(itemAdapter.getGlobalPosition(pos));
                    return;
                }
                pos += 1;
            }
        }
    }

}
