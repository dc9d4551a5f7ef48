/*
 * Base for paged feeds of `LansatorRecord`. It inflates the feed layout, requires the host context
 * to be a `BindListener`, registers the row click hooks, and turns each record into a portrait or
 * landscape item. Subclasses write their own `createLoader` and can hand its `Call` to
 * `parseFeedResponse`, which turns the JSON into records and sets the last record's expiry as the
 * page timestamp. Two bus events act on the list: `Ping` redraws every row, and `LengthHolder`
 * removes the first record whose `hashCode` equals its `length`.
 */
package app.ui.feed;

import com.mikepenz.fastadapter.adapters.GenericItemAdapter;
import com.mikepenz.fastadapter.utils.Function;
import okhttp3.ResponseBody;
import org.greenrobot.eventbus.Subscribe;
import retrofit2.Call;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.feed2.AppLog;
import app.feed2.EntryListParser;
import app.model.LengthHolder;
import app.model.Ping;
import app.model2.LansatorRecord;
import app.model2.Result;
import app.share.BindListener;
import app.share.RowOptions;
import app.ui.BaseListFragment;
import app.ui.items.ActivityClickListener;
import app.ui.items.FeedItem;
import app.ui.items.FeedItemClickHandler;
import app.ui.items.ItemClickHandler;
import app.ui.items.LandscapeFeedItem;
import app.ui.items.MatchClickListener;
import app.ui.items.ProfileClickListener;
import app.ui.items.RefyuseClickListener;
import app.util.ViewUtils;
import app.util2.StringUtil;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;

import java.util.Iterator;
import java.util.List;


import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Base for feeds of LansatorRecord loaded in pages of 24. Subclasses supply the loader.
 */
public abstract class BaseFeedFragment extends BaseListFragment<LansatorRecord, FeedItem> {

	public static final String TAG = BaseFeedFragment.class.getSimpleName();

	public BindListener listener;

	public BaseFeedFragment() {
		super();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The cast fails at attach time rather than later. `initViews` passes this listener to
			// `FeedItem.newDelegate`.
			listener = (BindListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnLansatorFeedItemClickListener");
		}
	}

	@Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.feed_fragment, container, false);
	}

	@Override
	public void initViews() {
        // `initViews` uses `listener` and `presenter`, so it relies on `onAttach` having set the
        // listener first.
        fastAdapter.withEventHook(FeedItem.newDelegate(listener, null));
        fastAdapter.withEventHook(new ActivityClickListener(presenter));
        fastAdapter.withEventHook(new MatchClickListener(presenter));
        fastAdapter.withEventHook(new ItemClickHandler());
        FeedItemClickHandler.register(fastAdapter, new FeedItemClickHandler(null, presenter, false));
        fastAdapter.withEventHook(new ProfileClickListener(presenter));
        fastAdapter.withEventHook(new RefyuseClickListener(presenter));
    }

	@Override
    public void onResume() {
		super.onResume();
		showOptionsPanel();
	}

	/**
	 * Runs on every resume. Tapping the title scrolls the list to the top with
	 * `ViewUtils.scrollToTop`.
	 */
	public void showOptionsPanel() {
		if (callback != null) {
			RowOptions options = new RowOptions();
			options.setShowFindFriends(true);
            options.reset();
            options.setShowLogo(true);
			options.onTitleClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewUtils.scrollToTop(recyclerView);
				}
			};
			callback.onOptionsChanged(options);
		}
	}

	@Override
	public int getFirstPage() {
		return 8;
	}

	@Override
	public int getPageSize() {
		return 24;
	}

	/**
	 * Yields 1 unless the top slot is disabled, and null otherwise.
	 */
	public Integer getTopSlot() {
		return AppController.instance.isTopSlotDisabled() ? null : Integer.valueOf(1);
	}

	/**
	 * Yields 1 only when the bottom slot is enabled, and null otherwise.
	 */
	public Integer getBottomSlot() {
		return AppController.instance.isBottomSlotEnabled() ? Integer.valueOf(1) : null;
	}

	@Override
    public Function<LansatorRecord, FeedItem> createItemAdapter() {
		return new Function<LansatorRecord, FeedItem>() {
			@Override
            public FeedItem apply(LansatorRecord input) {
				// Portrait records become a `FeedItem`, and all others become a
				// `LandscapeFeedItem`, which must be a `FeedItem` subtype to be returned here.
				return input.isPortraitRotation() ? new FeedItem(input) : new LandscapeFeedItem(input);
			}
		};
	}

	/**
	 * Main-thread delivery lets `notifyDataSetChanged` touch the `RecyclerView` safely.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(Ping n) {
		if (fastAdapter != null) {
			fastAdapter.notifyDataSetChanged();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(LengthHolder length) {
		if (length != null) {
			List<LansatorRecord> items = getItems();
			// drop the record whose hash matches the event
			if (items != null) {
				// `pos` is the record's index within this fragment's items. `getGlobalPosition`
				// adds the items of any adapters placed ahead of it, such as a header. Only the
				// first matching record is removed, because of the `break`.
				int pos = 0;
				for (Iterator<LansatorRecord> iterator = items.iterator(); iterator.hasNext(); ) {
                    LansatorRecord record = iterator.next();
					if (record.hashCode == length.length) {
						iterator.remove();
                        GenericItemAdapter<LansatorRecord, FeedItem> adapter = itemAdapter;
                        if (adapter != null) {
                            adapter.remove(adapter.getGlobalPosition(pos));
                        }
						break;
					}
					pos ++;
				}
			}
		}
	}

    /**
     * `execute` blocks on the network, so this must be called from the loader's worker, not the
     * main thread. Exceptions, including a null body, end up in `r.error`.
     */
    public Result<LansatorRecord> parseFeedResponse(Call<ResponseBody> call) {
        Result<LansatorRecord> r = new Result<>();
        try {
            ResponseBody res = call.execute().body();
            JSONObject response = new JSONObject(res.string());
            r.data = EntryListParser.parseMediaEntries(response);
            if (r.data != null && !r.data.isEmpty()) {
                // The timestamp is the expiry of the last record. For example, with 24 records it
                // is the expiry at index 23. A null or empty list leaves the timestamp null.
                r.timestamp = r.data.get(r.data.size() - 1).expiry;
            }
        } catch (Exception e) {
            r.error = e;
            AppLog.logVerbose(TAG, StringUtil.newBuilder("load from web exception: ").append(e.toString()).toString());
        }
        return r;
    }
	
}
