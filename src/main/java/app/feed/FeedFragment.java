/*
 * Shows a paged list of users linked to a given user, as subscribers or as subscriptions depending
 * on the feed type argument. Each page is requested through the account API with an offset taken
 * from the page index, then executed synchronously and parsed into items. Failures come back
 * inside the Result and are not thrown. Rows show their description and have two item event
 * handlers.
 */
package app.feed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.api.ApiClient;
import app.api.UserApi;
import app.feed2.AppLog;
import app.feed2.EntryListParser;
import app.model2.FeedUserItem;
import app.model2.Result;
import app.task.PagedLoader;
import app.ui.BaseListFragment;
import app.ui.items.FriendItemClick;
import app.ui.items.FriendListItem2;
import app.util2.StringUtil;

import com.mikepenz.fastadapter.utils.Function;

import com.beltevik.lansator.R;

import okhttp3.ResponseBody;
import retrofit2.Call;

import org.json.JSONObject;

public class FeedFragment extends BaseListFragment<FeedUserItem, FriendListItem2<FeedUserItem>> {
    public static final String TAG = FeedFragment.class.getSimpleName();

    @Override
    public void initViews() {
        // Both handlers are registered: the generic row click handler and one built with the
        // presenter.
        fastAdapter.withItemEvent(FriendListItem2.createClickHandler());
        fastAdapter.withItemEvent(new FriendItemClick(presenter));
    }

    @Override
    public int getLoaderId() {
        return 0;
    }

    @Override
    public Function<FeedUserItem, FriendListItem2<FeedUserItem>> createItemAdapter() {
        return new Function<FeedUserItem, FriendListItem2<FeedUserItem>>() {
            @Override
            public FriendListItem2<FeedUserItem> apply(FeedUserItem model) {
                FriendListItem2<FeedUserItem> item = new FriendListItem2<>(model);
                // Description display is turned on for every row in this list.
                item.showDescription = true;
                return item;
            }
        };
    }

    public Result<FeedUserItem> parseFeed(Call<ResponseBody> res) {
        Result<FeedUserItem> result = new Result<>();
        try {
            // execute() blocks the calling thread, so loadPage must run off the main thread. A
            // null body or bad JSON lands in the catch, which sets result.error and leaves data
            // unassigned.
            ResponseBody body = res.execute().body();
            result.data = EntryListParser.parseItemEntries(new JSONObject(body.string()));
        } catch (Exception e) {
            result.error = e;
            AppLog.logVerbose(TAG, StringUtil.newBuilder("load from web exception: ").append(e.toString()).toString());
        }
        return result;
    }

    @Override
    public int getPageSize() {
        return 24;
    }

    @Override
    public int getFirstPage() {
        return 12;
    }

    public int getFeedType() {
        return getArguments().getInt("BUNDLE_TYPE");
    }

    public String getUserId() {
        return getArguments().getString("BUNDLE_USER_ID");
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feed_fragment, container, false);
    }

    @Override
    public PagedLoader.PageProvider<FeedUserItem> createLoader(int id) {
        return new PagedLoader.PageProvider<FeedUserItem>() {
            @Override
            public Result<FeedUserItem> loadPage(PagedLoader.PageState pageState) {
                // Type 2 asks for subscribers and type 1 for subscriptions; any other type sends
                // both as null.
                String subscribers = getFeedType() == 2 ? "1" : null;
                String subscriptions = getFeedType() == 1 ? "1" : null;
                UserApi api = ApiClient.getInstance().accountApi;
                String userId = getUserId();
                int pageSize = pageState.pageSize;
                // The offset is the page index times the page size, so page 2 with size 24 starts
                // at 48.
                Call<ResponseBody> res = api.getUserSubscriptions(
                        userId, pageSize, pageState.pageIndex * pageSize,
                        subscribers, subscriptions);
                return parseFeed(res);
            }
        };
    }
}
