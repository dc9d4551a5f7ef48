/*
 * Loads and lists the users who liked or echoed one lansator by paging through two separate server
 * lists, each with its own offset. loadPage clears both offsets and both exhausted flags, then
 * delegates. The page provider requests likes and echoes, moves each offset forward by the entries
 * received, and marks a list exhausted when a request returns none. Each fetched page goes through
 * addItems, which in the merged view folds a user who both liked and echoed into one row with a
 * combined note. The type and lansator id live only in the arguments bundle written by
 * newInstance.
 */
package app.ui.feed;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.items.GenericAbstractItem;
import com.mikepenz.fastadapter.listeners.ClickEventHook;
import com.mikepenz.fastadapter.utils.Function;
import okhttp3.ResponseBody;
import retrofit2.Call;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.feed2.AppLog;
import app.feed2.EntryListParser;
import app.model2.ActivityItem;
import app.model2.FeedUserItem;
import app.model2.JsonFeedUserItem;
import app.model2.Result;
import app.share.RowOptions;
import app.task.PagedLoader;
import app.ui.BaseListFragment;
import app.ui.items.FriendListItem2;
import app.util.ViewUtils;
import app.util2.StringUtil;

import com.beltevik.lansator.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import org.json.JSONObject;

/**
 * Lists the users who reacted to one lansator. Type 0 merges likes and echoes, type 1 shows only
 * likes and type 2 shows only echoes.
 */
public class ActivityListFragment extends BaseListFragment<JsonFeedUserItem, FriendListItem2<JsonFeedUserItem>> {

    public static final String TAG = ActivityListFragment.class.getSimpleName();

    /**
     * Count of like entries received since the last reset, sent as the offset of the next likes
     * request.
     */
    public int likeOffset = 0;
    /**
     * Set once a likes request returns no entries. It is forced true on every page for type 2, so
     * likes are never requested there.
     */
    public boolean likesExhausted = false;

    /**
     * Count of echo entries received since the last reset, sent as the offset of the next echo
     * request.
     */
    public int echoOffset = 0;
    /**
     * Set once an echo request returns no entries. It is forced true on every page for type 1.
     */
    public boolean echoesExhausted = false;

    @Override
    public void addItems(List<JsonFeedUserItem> list, int pageNum) {
        // Only the merged view needs folding; the other types hold a single activity kind, so
        // their page passes through unchanged.
        if (getType() == 0) {
            List<JsonFeedUserItem> temp = new ArrayList<>(list.size());
            for (JsonFeedUserItem item : list) {
                // Duplicates are found with indexOf, so they follow JsonFeedUserItem equality, and
                // only within this one page. A user repeated on a later page becomes a separate
                // row.
                int pos = temp.indexOf(item);
                if (pos == -1) {
                    // An entry without a display name falls back to its user name.
                    if (TextUtils.isEmpty(item.displayName)) {
                        item.displayName = item.userName;
                    }
                    // The note records which reaction this first occurrence came from.
                    item.notes = getString(item.activityType == ActivityItem.ActivityType.ActivityLiked ?
                            R.string.m_LIKED : R.string.m_ECHOED);
                    temp.add(item);
                } else {
                    // A second occurrence is not added; instead it relabels the row already kept
                    // as both liked and echoed.
                    JsonFeedUserItem cur = temp.get(pos);
                    cur.notes = getString(R.string.m_LIKED_AND_ECHOED);
                }
            }
            super.addItems(temp, pageNum);
        } else {
            super.addItems(list, pageNum);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        String text = "";
        // An unknown type keeps the empty title.
        switch (getType()) {
            case 0:
                text = getString(R.string.m_MENU_ACTIVITY);
                break;
            case 1:
                text = getString(R.string.m_LIKES);
                break;
            case 2:
                text = getString(R.string.m_ECHOS);
                break;
        }
        if (callback != null) {
            RowOptions options = new RowOptions();
            options.title = text;
            options.visible = false;
            options.showBadge = false;
            options.setShowBack(true);
            options.reset();
            // Tapping the title scrolls the list back to its first row.
            options.onTitleClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewUtils.scrollToTop(recyclerView);
                }
            };
            callback.onOptionsChanged(options);
        }
    }

    /**
     * Writes the lansator id and type into the arguments; getLansatorId and getType read them back
     * on every call, so they survive recreation of the fragment.
     */
    public static ActivityListFragment newInstance(String uid, int type) {
        ActivityListFragment f = new ActivityListFragment();
        Bundle b = new Bundle();
        b.putString("BUNDLE_LANSATOR", uid);
        b.putInt("BUNDLE_TYPE", type);
        f.setArguments(b);
        return f;
    }

    @Override
    public void initViews() {
        fastAdapter.withEventHook(FriendListItem2.createClickHandler());
        // Binds taps on a row's profile picture and name to opening that user's history entry.
        // Holders other than FriendViewHolder return null and so supply no views to this hook.
        fastAdapter.withEventHook(new ClickEventHook() {
            @Override
            public void onClick(View view, int position, FastAdapter adapter, IItem item) {
                GenericAbstractItem friendItem = (FriendListItem2) item;
                // The row's model is cast to FeedUserItem to open its history.
                presenter.openHistoryEntry((FeedUserItem) friendItem.getModel());
            }

            @Override
            public List<View> onBindMany(RecyclerView.ViewHolder viewHolder) {
                if (viewHolder instanceof FriendListItem2.FriendViewHolder) {
                    FriendListItem2.FriendViewHolder vh = (FriendListItem2.FriendViewHolder) viewHolder;
                    return Arrays.asList(vh.profilePic, vh.nameText);
                }
                return null;
            }
        });
    }

    @Override
    public void resetLoaderId() {
        super.resetLoaderId();
    }

    @Override
    public int getLoaderId() {
        return 0;
    }

    @Override
    public Function<JsonFeedUserItem, FriendListItem2<JsonFeedUserItem>> createItemAdapter() {
        return new Function<JsonFeedUserItem, FriendListItem2<JsonFeedUserItem>>() {
            @Override
            public FriendListItem2<JsonFeedUserItem> apply(JsonFeedUserItem f) {
                FriendListItem2<JsonFeedUserItem> item = new FriendListItem2<>(f);
                // The adapter identifier comes from the model's hashCode, so row identity follows
                // JsonFeedUserItem.hashCode.
                item.withIdentifier(f.hashCode());
                return item;
            }
        };
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    public int getPageSize() {
        return 24;
    }

    @Override
    public int getFirstPage() {
        return 8;
    }

    public String getLansatorId() {
        return getArguments().getString("BUNDLE_LANSATOR");
    }

    public int getType() {
        return getArguments().getInt("BUNDLE_TYPE");
    }

    @Override
    public View createView(LayoutInflater themedInflater, ViewGroup container, Bundle savedInstanceState) {
        return themedInflater.inflate(R.layout.activity_fragment, container, false);
    }

    @Override
    public PagedLoader.PageProvider<JsonFeedUserItem> createLoader(int loaderId) {
        return new PagedLoader.PageProvider<JsonFeedUserItem>() {
            @Override
            public Result<JsonFeedUserItem> loadPage(PagedLoader.PageState pageState) {
                List<JsonFeedUserItem> likes = null;
                List<JsonFeedUserItem> efyuses = null;

                Result<JsonFeedUserItem> res = new Result<>();
                // A page counts as the first one only while both offsets are still zero; on that
                // page both lists are requested whatever their exhausted flags say.
                boolean ready = likeOffset == 0 && echoOffset == 0;
                // Single-list views never count as the first page and mark the other list
                // exhausted, so only the list they show is ever requested.
                if (getType() == 1) {
                    ready = false;
                    echoesExhausted = true;
                } else if (getType() == 2) {
                    ready = false;
                    likesExhausted = true;
                }


                // Both lists are asked for the same page size, so a merged page can hold up to
                // twice that many entries, for example 48 with a page size of 24.
                if (ready || !likesExhausted) {
                    Call<ResponseBody> likesWrapper =
                            ApiClient.getInstance().dataApi.getLikeUsers(
                                    getLansatorId(), pageState.pageSize, likeOffset);
                    try {
                        // A missing body or malformed JSON throws here and lands in the catch. The
                        // catch records the error without touching the offset or the exhausted
                        // flag, so the next page asks for the same offset again.
                        ResponseBody body = likesWrapper.execute().body();
                        String str = body.string();
                        JSONObject jsonObject = new JSONObject(str);
                        likes = EntryListParser.parseStoredEntries(jsonObject, ActivityItem.ActivityType.ActivityLiked);
                        // An empty response ends the likes list; receiving 24 entries, for
                        // example, moves likeOffset from 0 to 24 and leaves the list open.
                        likesExhausted = likes.size() == 0;
                        likeOffset += likes.size();
                    } catch (Exception ex) {
                        res.error = ex;
                        AppLog.logVerbose(TAG, StringUtil.newBuilder("load from web exception: ")
                                .append(ex.toString()).toString());
                    }
                }

                // Runs whatever happened to the likes request, so one list can still load when the
                // other failed; res then carries both data and an error.
                if (ready || !echoesExhausted) {
                    Call<ResponseBody> echoesWrapper =
                            ApiClient.getInstance().dataApi.getRefyuseUsers(
                                    getLansatorId(), pageState.pageSize, echoOffset);
                    try {
                        ResponseBody body = echoesWrapper.execute().body();
                        String str = body.string();
                        JSONObject jsonObject = new JSONObject(str);
                        efyuses = EntryListParser.parseStoredEntries(jsonObject, ActivityItem.ActivityType.ActivityRefyused);
                        echoesExhausted = efyuses.size() == 0;
                        echoOffset += efyuses.size();
                    } catch (Exception ex) {
                        res.error = ex;
                        AppLog.logVerbose(TAG, StringUtil.newBuilder("load from web exception: ")
                                .append(ex.toString()).toString());
                    }
                }

                // Likes come first and echoes are appended to the likes list itself. When only one
                // list loaded, that list alone becomes the data; when neither did, data stays
                // unset.
                if (likes != null) {
                    res.data = likes;
                }

                if (efyuses != null) {
                    List<JsonFeedUserItem> data = res.data;
                    if (data == null) {
                        res.data = efyuses;
                    } else {
                        data.addAll(efyuses);
                    }
                }

                return res;
            }
        };
    }

    @Override
    public void loadPage(int loaderId) {
        //reset all parameters
        likeOffset = 0;
        echoOffset = 0;
        likesExhausted = false;
        echoesExhausted = false;

        // Resetting first matters: the loader treats zero offsets as the first page, so a reload
        // without the reset would continue where the previous load ended.
        super.loadPage(loaderId);
    }
}
