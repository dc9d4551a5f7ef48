/*
 * Feed of `LansatorRecord` with a header adapter in front of the list that holds at most the
 * banners added during reset, guiding the user about a live wallpaper. `resetLoaderId` picks one
 * of two banners from the debug-overlay flag, the retry count, whether the wallpaper service runs
 * and two guide preferences. The banner's button hooks in `initViews` set those preferences. Pages
 * are requested by offset until a previous page carries a positive timestamp, after which that
 * timestamp is sent instead. A sticky `CarrierRef` event pushes one record onto the top of the
 * feed.
 */
package app.ui.feed;

import com.mikepenz.fastadapter.AbstractAdapter;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.adapters.GenericItemAdapter;
import com.mikepenz.fastadapter.adapters.HeaderAdapter;
import com.mikepenz.fastadapter.listeners.ClickEventHook;
import okhttp3.ResponseBody;
import org.greenrobot.eventbus.Subscribe;
import retrofit2.Call;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;
import app.config.FeatureFlags;
import app.api.ApiClient;
import app.fyusewallpaper.LansatorWallpaperService;
import app.model.CarrierRef;
import app.model.Hold;
import app.model2.FeedUserItem;
import app.model2.LansatorRecord;
import app.model2.Result;
import app.share.ActionListener;
import app.task.PagedLoader;
import app.ui.items.BannerItem;
import app.ui.items.FeedItem;
import app.util.ViewUtils;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;

import java.util.List;


import org.greenrobot.eventbus.ThreadMode;

public class LiveWallpaperFeedFragment extends BaseFeedFragment implements ActionListener {

    public HeaderAdapter guideAdapter;
	
	public LiveWallpaperFeedFragment() {
		super();
	}

    @Override
    public AbstractAdapter wrapAdapter(AbstractAdapter adapter) {
        // `guideAdapter` only exists once this wrapping has run. `resetLoaderId` and the banner
        // hooks use it without a null check.
        guideAdapter = new HeaderAdapter<>();
        guideAdapter.wrap(adapter);
        return guideAdapter;
    }

    @Override
    public void resetLoaderId() {
        super.resetLoaderId();
        if (AppConstants.enableDebugOverlay) {
            boolean isServiceRunning = LansatorWallpaperService.isServiceRunning(getActivity());
            // The choose-wallpaper banner needs 2 or more retries, a stopped service and the
            // choose guide not yet shown. Otherwise the galleries banner appears when the service
            // runs and its preference is still false. For example, 3 retries, a stopped service
            // and no prior guide add the choose banner.
            if (AppController.instance.getRetryCount() >= 2 && !isServiceRunning && !tracker.isLiveWallpaperChooseGuideShown()) {
                // show guide to choose from live wallpapers
                BannerItem item = new BannerItem();
                item.title = getString(R.string.m_LIVE_WALLPAPER_GUIDE_CHOOSE);
                item.positiveLabel = getString(R.string.m_SURE);
                item.negativeLabel = getString(R.string.m_MAYBE_LATER);
                guideAdapter.add(new IItem[]{item});
            } else if (isServiceRunning && !tracker.getGuidePreferences().prefs.getBoolean("LIVE_WALLPAPER_GALLERIES_GUIDE", false)) {
                // show guide to enable galleries
                BannerItem item = new BannerItem();
                item.title = getString(R.string.m_LIVE_WALLPAPER_GUIDE_GALLERIES);
                item.positiveLabel = getString(R.string.m_SURE);
                item.negativeLabel = getString(R.string.m_MAYBE_LATER);
                guideAdapter.add(new IItem[]{item});
            }
        }
    }

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onEvent(CarrierRef e) {
		// The sticky event is removed first, so it is not delivered again the next time a
		// subscriber registers.
		AppController.eventBus.removeStickyEvent(e);
		LansatorRecord carrier = e.carrier;
		if (carrier != null && recyclerView != null) {
			FeedUserItem owner = carrier.owner;
			if (owner != null && owner.isSelf()) {
				// A record owned by the current user is marked loaded before it is inserted.
				carrier.loaded = true;
			}

            GenericItemAdapter<LansatorRecord, FeedItem> adapter = itemAdapter;
            if (adapter != null) {
                // The record is added at the adapter's first global position, just after any
                // header banner, and also at index 0 of `getItems()`, so both lists stay in the
                // same order.
                adapter.addModel(adapter.getGlobalPosition(0), new LansatorRecord[]{carrier});
            }
			List<LansatorRecord> items = getItems();
			if (items != null) {
				items.add(0, carrier);
			}
			// The list only jumps to the top when the first visible position is below 4, for
			// example 2. At 10 the user's scroll position is kept. This position counts header
			// rows too.
			int index = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
			((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
			int threshold = 4;
			if (index < threshold) {
				ViewUtils.scrollToTop(recyclerView);
			}
		}
	}

	@Override
	public void initViews() {

        // Positive button: if the choose guide has not been marked shown, it marks it and opens
        // the system wallpaper picker. Otherwise it marks the galleries guide, sets
        // `FeatureFlags.isRecording` and posts `Hold`.
        fastAdapter.withEventHook(new ClickEventHook() {
            @Override
            public void onClick(View v, int position, FastAdapter adapter, IItem baseItem) {
                if (!tracker.isLiveWallpaperChooseGuideShown()) {
                    tracker.putBoolean2(tracker.getGuidePreferences(), "LIVE_WALLPAPER_CHOOSE_GUIDE", true);
                    LansatorWallpaperService.openLiveWallpaperPicker(getActivity());
                } else {
                    tracker.putBoolean2(tracker.getGuidePreferences(), "LIVE_WALLPAPER_GALLERIES_GUIDE", true);
                    FeatureFlags.isRecording = true;
                    AppController.eventBus.post(new Hold());
                }
            }

            @Override
            public View onBind(RecyclerView.ViewHolder data) {
                if (data instanceof BannerItem.BannerViewHolder) {
                    return ((BannerItem.BannerViewHolder) data).positiveButton;
                }
                return null;
            }
        });

        // Negative button: marks whichever guide is current as shown and empties the header, which
        // hides the banner.
        fastAdapter.withEventHook(new ClickEventHook() {
            @Override
            public void onClick(View v, int position, FastAdapter adapter, IItem baseItem) {
                if (!tracker.isLiveWallpaperChooseGuideShown()) {
                    tracker.putBoolean2(tracker.getGuidePreferences(), "LIVE_WALLPAPER_CHOOSE_GUIDE", true);
                } else {
                    tracker.putBoolean2(tracker.getGuidePreferences(), "LIVE_WALLPAPER_GALLERIES_GUIDE", true);
                }
                guideAdapter.clear();
            }

            @Override
            public View onBind(RecyclerView.ViewHolder data) {
                if (data instanceof BannerItem.BannerViewHolder) {
                    return ((BannerItem.BannerViewHolder) data).negativeButton;
                }
                return null;
            }
        });

        // The base hooks are registered after the two banner hooks.
        super.initViews();
    }

	@Override
    public PagedLoader.PageProvider<LansatorRecord> createLoader(int loaderId) {
		return new PagedLoader.PageProvider<LansatorRecord>() {
            @Override
            public Result<LansatorRecord> loadPage(PagedLoader.PageState state) {
                // Offset is `pageIndex * pageSize`, for example 2 × 24 = 48. If the previous page
                // has a timestamp T greater than 0, `date` becomes T and `offset` is sent as null.
                Integer offset = state.pageIndex * state.pageSize;
                Long date = null;
                Result<?> lastPage = state.page;
                if (lastPage != null && lastPage.timestamp != null && lastPage.timestamp > 0) {
                    date = state.page.timestamp;
                    offset = null;
                }
                Call<ResponseBody> call = ApiClient.getInstance().dataApi.getFeed(state.pageSize, offset, date, getTopSlot(), getBottomSlot());
                return parseFeedResponse(call);
            }
        };
	}

	@Override
    public void onAction() {
		// Scrolls the feed back to its top when the action fires.
		ViewUtils.scrollToTop(recyclerView);
	}

}
