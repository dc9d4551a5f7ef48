/*
 * Shows the feed of posts for one hashtag, with a top bar whose title is the tag and whose right
 * button toggles subscription. On resume the bar is drawn with the current subscribed flag and a
 * subscription check starts. HashSubscribeCallback then stores the answer and redraws the bar.
 * Pages are fetched through the search feed with the tag URL-encoded.
 */
package app.ui.feed;

import okhttp3.ResponseBody;
import retrofit2.Call;

import android.view.View;

import app.api.ApiClient;
import app.feed2.AppLog;
import app.model2.LansatorRecord;
import app.model2.Result;
import app.share.RowOptions;
import app.task.PagedLoader;
import app.util.ViewUtils;
import app.util2.StringUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.beltevik.lansator.R;

import app.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;


/**
 * Hash feed fragment class.
 */
public class HashFragment extends BaseFeedFragment {

    public static final String TAG = HashFragment.class.getSimpleName();

    /**
     * Local subscription state, set by HashSubscribeCallback and flipped by the right button
     * before any server reply.
     */
    public boolean subscribed = false;

    @Override
    public void showOptionsPanel() {
        if (callback != null) {
            final RowOptions options = new RowOptions();
            options.setShowBack(true);
            options.reset();
            options.title = StringUtil.newBuilder("#").append(getHash()).toString();
            options.onTitleClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewUtils.scrollToTop(recyclerView);
                }
            };
            options.onRightClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag and icon change at once. The request's reply is only logged, so a
                    // failed request still leaves the icon showing the new state.
                    subscribed = !subscribed;
                    subscribeToHash(getHash());
                    options.setRightIcon(subscribed ? R.drawable.ico_check : R.drawable.ico_add);
                    callback.onOptionsChanged(options);
                }
            };
            // A check icon means subscribed and a plus icon means not.
            options.setRightIcon(subscribed ? R.drawable.ico_check : R.drawable.ico_add);
            callback.onOptionsChanged(options);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showOptionsPanel();
        AppUtils.checkChannelSubscription(getHash(),"0",
                new HashSubscribeCallback(this),
                new HashSubscribeErrorListener(this));
    }

    public String getHash() {
        return getArguments().getString("BUNDLE_HASH");
    }

    public final void subscribeToHash(String hash) {
        // The reply is cast to String and only logged, so it has no effect on the shown state.
        AppUtils.setChannelSubscription(hash, false,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object obj) {
                        final String response = (String) obj;
                        AppLog.logDebug(TAG, "callSubscribeToHash response= " + response);
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppLog.logError(TAG, "callSubscribeToHash error" + error);
                    }
                }
        );
    }

    @Override
    public PagedLoader.PageProvider<LansatorRecord> createLoader(int loaderId) {
        return new PagedLoader.PageProvider<LansatorRecord>() {
            @Override
            public Result<LansatorRecord> loadPage(PagedLoader.PageState pageState) {
                String hashParam = getHash();
                try {
                    // Encoding makes the tag safe inside the query; a space, for example, becomes
                    // "+". If encoding throws, the raw tag is sent.
                    hashParam = URLEncoder.encode(getHash(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                Integer pageSlot = null;
                Long timeSlot = null;

                // Offset paging at pageSize times pageIndex, for example 48 for page 2 of size 24,
                // unless the page has a positive timestamp, which replaces the offset.
                pageSlot = pageState.pageSize * pageState.pageIndex;
                if (pageState.page != null &&
                        pageState.page.timestamp != null &&
                        pageState.page.timestamp > 0) {
                    pageSlot = null;
                    timeSlot = pageState.page.timestamp;
                }

                Call<ResponseBody> wrapper =
                        ApiClient.getInstance().dataApi.searchFeed(hashParam,
                                pageState.pageSize, pageSlot, timeSlot, getTopSlot(), getBottomSlot());
                return parseFeedResponse(wrapper);
            }
        };
    }

}
