/*
 * Drives the Explore tab: a two-column grid of galleries and hashtags, a rotating carousel, a user
 * or hashtag search box with a dropdown, and a list of pending uploads. onCreateView builds the
 * views and adapters. onStart, onResume and onHiddenChanged call resumeWithVisibility when the tab
 * is in front; it takes over the action bar, applies any explore JSON held by TabActivity and
 * requests channels. Channel responses go through parseJSONChannels, which splits entries into
 * galleries and hashtags and refills the carousel list. Several fields are static, so offset, the
 * fetch guard, search mode, carousel entries and carousel adapter are shared by every instance,
 * and a handler tries to advance the carousel every four seconds between onResume and onPause.
 */
package com.beltevik.lansator.explore;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import androidx.viewpager.widget.ViewPager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.ChannelsSearchAdapter;
import com.beltevik.lansator.ClearableAutoCompleteTextView;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.FeedFragment;
import com.beltevik.lansator.TabActivity;
import com.beltevik.lansator.UploadListAdapter;
import com.beltevik.lansator.adapters.CustomGenericItemAdapter;
import com.beltevik.lansator.adapters.CustomItemAdapter;
import com.beltevik.lansator.components.CirclePageIndicator;
import com.beltevik.lansator.events.FragmentStatusEvent;
import com.beltevik.lansator.feed.AListView;
import com.beltevik.lansator.feed.FeedUserItem;
import com.beltevik.lansator.helpers.UIHelper;
import com.beltevik.lansator.item.EmptyExploreWarningItem;
import com.beltevik.lansator.item.TextDividerItem;
import com.beltevik.lansator.log.LogIndicatorType;
import com.beltevik.lansator.service.ChannelsService;
import com.beltevik.lansator.util.ComponentUtils;
import com.beltevik.lansator.util.ParseUtils;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by TabActivity, because getActivity() is cast to it throughout for the action
 * bar, navigation and fragment show and hide calls. Being a framework Fragment, its hooks onStart,
 * onResume, onPause and onHiddenChanged decide when the tab refreshes.
 */
public class ExploreNewFragment extends Fragment
{
    /**
     * Time of the last touch on the carousel pager, static so every instance shares it.
     * switchPagerToNextPage skips auto-advance until CAROUSEL_SWITCH_INTERVAL has passed since
     * this moment.
     */
    static long lastPressTime;
    /**
     * Milliseconds, used twice: as the delay between auto-advance ticks and as the quiet period
     * after a touch before the carousel moves again.
     */
    private static final int CAROUSEL_SWITCH_INTERVAL = 4000;
    static final String TAG = ExploreNewFragment.class.getSimpleName();
    /**
     * Paging offset for channel fetches, shared across instances. When it is 0, parseJSONChannels
     * empties the carousel list and both channel grids before adding new entries; the swipe
     * refresh listener resets it to 0.
     */
    private static int offset = 0;

    /**
     * Static, so configureIndicator reuses it and only builds a new one when it is null or bound
     * to another pager; onPause sets it to null when the tab goes to the background, which forces
     * a rebuild on return.
     */
    private static HeaderPageAdapter carouselAdapter;
    private View carousel;
    private View search_tutorial; // the tutorial that appears on the search
    private ViewPager pager;
    /**
     * Runs runnableCode on the main thread; onResume starts the repeating post and onPause removes
     * all pending callbacks.
     */
    Handler switchPagerHandler = new Handler();

    /**
     * Static reference to the uploads list view, reassigned from the current root view in
     * onCreateView and in resumeWithVisibility.
     */
    private static AListView uploadsList;
    private UploadListAdapter uploadListAdapter;
    private SwipeRefreshLayout swipeLayout;

    View view; // the root view
    /**
     * True sends queries to the hashtag search and makes a dropdown click open a tag; false means
     * user search. Static, so the chosen mode carries over to new instances.
     */
    static boolean isSearchHash = false; // determines what is being searched
    private View searchSwitches;
    private TextView usersSwitch, hashtagsSwitch;
    private View leftSelector, rightSelector;
    ClearableAutoCompleteTextView searchInput;
    ImageView backBtn;

    /**
     * Backing list handed to HeaderPageAdapter; parseJSONChannels edits it in place and then
     * notifies the adapter, so it must stay the same list object.
     */
    private static ArrayList<CarouselEntry> carousels=new ArrayList<CarouselEntry>();

    /**
     * Holds the gallery entries, those whose "j" value is positive.
     */
    CustomGenericItemAdapter<ChannelItem, com.beltevik.lansator.item.ChannelItem> channelsItemAdapter;
    /**
     * Holds every other channel entry, treated as hashtags; checkForEmptyHashtags reads its count.
     */
    CustomGenericItemAdapter<ChannelItem,com.beltevik.lansator.item.ChannelItem> hashTagsItemAdapter;
    /**
     * Each header adapter starts with one TextDividerItem; the hashtag header also holds a warning
     * item at position 1 while there are no hashtags.
     */
    private CustomItemAdapter channelsHeaderAdapter;
    private CustomItemAdapter hashTagsHeaderAdapter;
    RecyclerView recyclerView;

    /**
     * Static guard allowing one channel request at a time; set before the request and cleared in
     * both the success and error listeners.
     */
    static boolean fetching = false;
    /**
     * The latest search request; the text watcher cancels it on each change so a response for
     * older text is not delivered.
     */
    Request request;

    public ExploreNewFragment() {
        // Required empty public constructor
    }

    /**
     * Returns true and consumes the query when it starts with "#" and the rest contains
     * "123debug": it empties the box, turns on the debugger-user flag and hides the keyboard.
     * "#x123debug" passes; "123debug" without a leading "#" fails and a normal search runs.
     * Emptying the text fires the text watcher, which then just clears the suggestions because the
     * length falls below 2.
     */
    private boolean checkDebuggerUser(String inputStr) {
        if (inputStr.contains("#")
                && inputStr.substring(0,1).equals("#")
                && inputStr.substring(1, inputStr.length()).contains("123debug")) {
            searchInput.setText("");
            AppController.setDebuggerUser(true);
            ComponentUtils.hideSoftKeyboard(getActivity());

            return true;
        }
        return false;
    }

    /**
     * Keeps the hashtag section's empty warning in step with its items. The header adapter holds
     * the divider at position 0, so a count above 1 means the warning is already there. With no
     * hashtags and no warning, the warning is added; with hashtags present and the warning still
     * shown, the item at header position 1 is removed. Nothing happens before onCreateView has
     * created both adapters.
     */
    private void checkForEmptyHashtags(){

        if (hashTagsHeaderAdapter == null || hashTagsItemAdapter == null)
            return;

        boolean emptyBannerShown = hashTagsItemAdapter.getAdapterItemCount() == 0;
        boolean dividerShown = hashTagsHeaderAdapter.getAdapterItemCount() > 1 ? true : false;

        if (emptyBannerShown && !dividerShown) {
            hashTagsHeaderAdapter.add_4(new EmptyExploreWarningItem().withEmptyText(getString(R.string.empty_hashtag_warnamin)));

        } else if (!emptyBannerShown && dividerShown) {
            hashTagsHeaderAdapter.remove_2(hashTagsHeaderAdapter.getGlobalPosition(1));
        }
    }

    /**
     * Binds the carousel pager to the shared carouselAdapter and styles the page indicator with
     * theme colours. Called from onCreateView and each resumeWithVisibility; when the pager
     * already holds the current adapter nothing is rebuilt, so the indicator is set up once per
     * adapter.
     */
    private void configureIndicator(View view) {

        ViewPager pager=(ViewPager) view.findViewById(R.id.pager);
        // Registers the pager with AppController on every call, even when the adapter is left as
        // it is.
        AppController.setActiveListView(pager);

        // When this pager already holds the adapter, the pager and indicator are left untouched.
        if (carouselAdapter==null || pager.getAdapter() != carouselAdapter) {

            TabActivity act = (TabActivity) getActivity();
            carouselAdapter = new HeaderPageAdapter(act.getSupportFragmentManager(), carousels);
            pager.setAdapter(carouselAdapter);

            CirclePageIndicator indicator=(CirclePageIndicator) view.findViewById(R.id.pager_indicator);
            indicator.setPageColor(UIHelper.getThemeColor(getActivity(), R.attr.themePrimary));
            indicator.setFillColor(UIHelper.getThemeColor(getActivity(), R.attr.themeAccent));
            indicator.setStrokeWidth(0.0f);
            indicator.setViewPager(pager);

        }
    }

    /**
     * Runs a channel fetch as a Runnable: logs the shared offset, then calls fetchChannels().
     */
    final Runnable fetchChannels = new Runnable()
    {
        public void run()
        {
            Log.d(TAG, "fetching channels from Runnable offset " + offset);
            fetchChannels();
        }
    };

    final void fetchChannels() {
        fetchChannels(false);
    }

    /**
     * Requests the channel list through ChannelsService unless a request is already in flight. On
     * success the guard is dropped before parsing, so a JSONException from parseJSONChannels is
     * only logged and does not block later fetches. On error the refresh spinner is stopped here,
     * because parseJSONChannels, which normally stops it, is not reached.
     */
    private void fetchChannels(boolean clear) {

        if (!fetching) {
            fetching = true;

            ChannelsService.getChanneslList(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response)
                {
                    fetching = false;
                    try {
                        parseJSONChannels(response);
                    }catch (JSONException e) {
                        Log.e(TAG, "JSONException "+e);
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error){
                    Log.e(TAG, error + "");
                    fetching = false;
                    if (swipeLayout != null) {
                        swipeLayout.setRefreshing(false);
                    }
                }
            });
        }
    }

    /**
     * Returns the screen to browse mode: hides the mode switches and tutorial, drops focus,
     * restores the centered default hint, hides the keyboard and shows the carousel again. Used by
     * the back button, the tutorial overlay, the action bar's forward action and the end of
     * onCreateView.
     */
    final void hideSearchUI() {
        searchSwitches.setVisibility(View.GONE);
        search_tutorial.setVisibility(View.GONE);
        searchInput.clearFocus();
        setSearchInputDefaultHint();
        ComponentUtils.hideSoftKeyboard(getActivity());
        try {
            carousel.setVisibility(View.VISIBLE);
        } catch(NullPointerException e){
            Log.d(TAG, "hideSearchUI"+e);
        }
    }

    /**
     * Fills the dropdown with hashtag strings from the "tags" array when "success" is positive;
     * the adapter is cleared first, so results replace the old ones. A response without "success",
     * or with 0, leaves the current suggestions. On a parse error the error is logged and the
     * strings added before it stay.
     */
    final void parseHashtagResponse(JSONObject response) {
        try {
            if (response.has("success") && response.getInt("success") > 0) {
                JSONArray hashtags = response.getJSONArray("tags");
                searchAdapter.clear();

                for (int i = 0, count = hashtags.length(); i < count; i++) {
                    searchAdapter.add(hashtags.getString(i));
                }
                searchAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            DLog.printErrorWithStackTrace(e);
        }
    }

    /**
     * Turns a channel response into grid items and carousel entries. Each element of "entries"
     * becomes a ChannelItem; a positive "j" marks it a gallery, otherwise it goes to the hashtag
     * list. For entries A(j=1), B(no j), C(j=1), galleries become [C, A] after the reverse and
     * hashtags [B]. The optional "fy"."z" object builds the item's FeedUserItem and "o"."e" its
     * owner. Throws when required keys such as "success", "entries" or "carousel" are missing, and
     * does nothing unless "success" is positive.
     */
    final void parseJSONChannels(JSONObject response) throws JSONException {
        // Stops the pull-to-refresh spinner first, so it stops even if parsing throws later.
        if (swipeLayout!=null) {
            swipeLayout.setRefreshing(false);
        }
        if (response.getInt("success")>0) {
            ArrayList<ChannelItem> galleries = new ArrayList<>();
            ArrayList<ChannelItem> hashTagsList = new ArrayList<>();

            // A zero offset means a full reload, so old carousel entries and both grids are
            // emptied before new items arrive; any other offset appends.
            if (offset == 0) {

                carousels.clear();

                channelsItemAdapter.clear_2();
                hashTagsItemAdapter.clear_2();
            }
            JSONArray jsonArray = response.getJSONArray("entries");
            int len = jsonArray.length();

            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    JSONObject o = (JSONObject) jsonArray.get(i);
                    ChannelItem item = new ChannelItem();
                    item.fyuses = o.getInt("f");
                    item.thumbURL=o.getString("g");
                    item.title=o.getString("t");
                    item.uid=o.getString("i");
                    // Parse the hashtag feed USER object
                    JSONObject fy = o.has("fy") ? o.getJSONObject("fy") : null;
                    // The user object is attached only when "fy" holds a "z" object; "e" and "f"
                    // are required there, "g" and "h" are optional, and any positive "h" marks the
                    // user verified.
                    if(fy != null){
                        JSONObject lansatorJSONObject = fy.has("z")?fy.getJSONObject("z") : null;
                        FeedUserItem feedUserItem = new FeedUserItem();
                        if(lansatorJSONObject != null) {
                            feedUserItem.setUserName(lansatorJSONObject.getString("e"));
                            feedUserItem.setDisplayName(lansatorJSONObject.getString("f"));

                            if (lansatorJSONObject.has("g"))
                                feedUserItem.setThumb(lansatorJSONObject.getString("g"));
                            if (lansatorJSONObject.has("h"))
                                feedUserItem.setVerified(lansatorJSONObject.getInt("h") > 0);

                            item.feedUserItem = feedUserItem;
                        }
                    }

                    JSONObject chowner = o.has("o") ? o.getJSONObject("o") : null;
                    if (chowner != null && chowner.has("e")) {
                        item.owner = chowner.getString("e");
                    }

                    // An absent or non-positive "s" leaves subscribeable at its default.
                    if (o.has("s") && o.getInt("s") > 0) {
                        item.subscribeable = true;
                    }

                    if (o.has("j") && o.getInt("j") > 0) {
                        item.gallery = true;
                        galleries.add(item);

                    } else {
                        hashTagsList.add(item); //handling hashtags
                    }
                }
            }

            // Galleries are added in reverse of the response order.
            Collections.reverse(galleries);
            channelsItemAdapter.addModel(galleries);
            hashTagsItemAdapter.addModel(hashTagsList);

            // Runs after the hashtag items are added so the empty warning reflects the new count.
            checkForEmptyHashtags();

            JSONArray carouselJSONArray = response.getJSONArray("carousel");
            for (int i = 0; i < carouselJSONArray.length(); i++) {
                JSONObject carouselJSONObject = (JSONObject) carouselJSONArray.get(i);
                if (carouselJSONObject != null) {
                    CarouselEntry entry = ParseUtils.parseCarouselEntry(carouselJSONObject);
                    // Entries that parse to null, and those of type CarouselLocation or DEFAULT,
                    // are left out of the carousel.
                    if (entry != null && entry.type != CarouselEntry.CarouselType.CarouselLocation && entry.type != CarouselEntry.CarouselType.DEFAULT) {
                        carousels.add(entry);
                    }
                }
            }

            // Reverses the shared carousel list in place; the adapter reads this same list, so the
            // notify below is enough to show the change.
            Collections.reverse(carousels);

            if (carouselAdapter != null) {
                carouselAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Replaces the dropdown with users from "entries" when "success" is positive. "f", "g" and "e"
     * are required for each user; a positive "j" marks the user as followed, and "h" marks them
     * verified only when it equals exactly 1.
     */
    final void parseUserResponse(JSONObject response) {

        try {
            if (response.has("success") && response.getInt("success") > 0) {
                searchAdapter.clear();
                JSONArray users = response.getJSONArray("entries");
                for (int j = 0, count = users.length(); j < count; j++) {
                    JSONObject u = (JSONObject) users.get(j);
                    FeedUserItem fui = new FeedUserItem();
                    fui.setDisplayName(u.getString("f"));
                    fui.setThumb(u.getString("g"));
                    fui.setUserName(u.getString("e"));

                    if (u.has("j")) {
                        int followed = u.getInt("j");
                        fui.setYouFollowing(followed > 0);
                    }
                    if (u.has("h")) {
                        int verified = u.getInt("h");
                        fui.setVerified(verified == 1);
                    }

                    searchAdapter.add(fui);
                }
                searchAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            DLog.printErrorWithStackTrace(e);
        }
    }

    /**
     * Brings the tab to the front. If another fragment is the active feed, it is told to navigate
     * away when it is a FeedFragment, and this fragment posts its navigateTo event; then it
     * becomes the active feed. It rebinds the uploads list, refreshes the mode switch, takes over
     * the action bar, rebinds the carousel and finally requests channels. Called from onStart,
     * onResume and onHiddenChanged, so it can run several times in a row; the static fetching flag
     * keeps those calls from starting overlapping channel requests.
     */
    private void resumeWithVisibility() {

        Fragment activeFeedFragment = AppController.getActiveFeedFragment();
        if (activeFeedFragment != null && activeFeedFragment != this) {
            if (activeFeedFragment instanceof FeedFragment) {
                ((FeedFragment) activeFeedFragment).navigateAway();
            }
            navigateTo();
        }
        AppController.setActiveFeedFragment(this);

        // Keeps the adapter from onCreateView; a new one is made only if none exists.
        if (uploadListAdapter == null) {
            uploadListAdapter = new UploadListAdapter(getActivity(), AppController.getUploadItems());
        }

        uploadsList = (AListView) view.findViewById(R.id.uploads_list);
        uploadsList.setAdapter(uploadListAdapter);
        uploadListAdapter.notifyDataSetChanged();

        exploreDoSwitch();

        TabActivity.setActionBarSolid(getActivity());
        ((TabActivity) getActivity()).actionBar.a(0.0f);
        ((TabActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.explore_title));
        ((TabActivity) getActivity()).setActionBarHideButtons();

        ((TabActivity) getActivity()).showFindFriendAction();
        View action = ((TabActivity) getActivity()).actionBar.a().findViewById(R.id.action_back);
        View action2 = ((TabActivity) getActivity()).actionBar.a().findViewById(R.id.action_forward);

        // One listener serves both action bar buttons: the back action starts friend finding and
        // the forward action leaves search mode.
        View.OnClickListener createClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                switch(v.getId()) {
                    case R.id.action_back:
                        ((TabActivity) getActivity()).findFriends();
                        break;
                    case R.id.action_forward:
                        hideSearchUI();
                        break;
                }
            }
        };

        action.setOnClickListener(createClickListener);
        action2.setOnClickListener(createClickListener);

        // carousel
        configureIndicator(view);

        // TabActivity may already hold an explore response; it is parsed once and then cleared so
        // later resumes do not apply it again. A fresh fetch still follows.
        if (((TabActivity) getActivity()).exploreJSON != null) {

            try {
                parseJSONChannels(((TabActivity) getActivity()).exploreJSON);
            }catch (JSONException e) {
                Log.e(TAG, "JSONException "+e);
            }
            ((TabActivity) getActivity()).exploreJSON = null;
        }

        fetchChannels();
    }

    /**
     * Starts a hashtag search and keeps the request so the text watcher can cancel it; results go
     * through parseHashtagResponse, and errors are only logged.
     */
    private void searchForHashtag(String query) {
        request = AppController.getInstance().getSearchService().searchForHashtag(query, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                parseHashtagResponse(response);
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
            }

        });
    }

    /**
     * Handles each search from the box: checks the debugger query first, then URL-encodes the text
     * as UTF-8 and sends it to the hashtag or user search according to isSearchHash. For example
     * "#cat food" is sent as "%23cat+food", and the log records that encoded form.
     */
    final void searchForString(String textFromSearch) {

        // Check if we have activated the debugger
        if (checkDebuggerUser(textFromSearch))
            return;

        try {
            textFromSearch = URLEncoder.encode(textFromSearch, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        if (isSearchHash) {
            searchForHashtag(textFromSearch);
        } else {
            searchForUser(textFromSearch);
        }

        DLog.d("AppEvent",
                LogIndicatorType.FY_SEARCH_BAR.getMessage() + " type "
                        + (isSearchHash ? "hashtag" : "user") + " text " + textFromSearch);
    }

    /**
     * Same as searchForHashtag but for users; the response goes to parseUserResponse.
     */
    private void searchForUser(String textFromSearch) {

        request = AppController.getInstance().getSearchService().searchForUser(textFromSearch , new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                parseUserResponse(response);
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
            }

        });
    }

    ChannelsSearchAdapter searchAdapter;

    /**
     * Idle look of the box: centered hint with no extra padding beside its drawable.
     */
    private void setSearchInputDefaultHint() {
        searchInput.setCompoundDrawablePadding(0);
        searchInput.setHint(getString(R.string.explore_hint));
        searchInput.setGravity(Gravity.CENTER);
    }

    /**
     * Search-mode look: start-aligned text, 12 dp of drawable padding converted to pixels, and a
     * hint that names the current mode.
     */
    private void setSearchInputHint() {
        searchInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        searchInput.setCompoundDrawablePadding(UIHelper.convertDpToPixel(12.0f));
        if (isSearchHash) {
            searchInput.setHint(getString(R.string.explore_hint) + " " + getString(R.string.act_hash_title_alt2));
        } else {
            searchInput.setHint(getString(R.string.explore_hint) + " " + getString(R.string.explore_search_users));
        }
    }

    /**
     * Enters search mode by showing the mode switches and tutorial in place of the carousel.
     */
    final void showSearchUI() {
        searchSwitches.setVisibility(View.VISIBLE);
        search_tutorial.setVisibility(View.VISIBLE);
        carousel.setVisibility(View.GONE);
        setSearchInputHint();
    }

    /**
     * Moves the carousel one page forward, wrapping from the last page to the first. It does
     * nothing if the pager was touched within CAROUSEL_SWITCH_INTERVAL: after a touch at 10000 ms,
     * a tick at 13000 ms is skipped and one at 14000 ms advances. With 3 pages, page 2 goes to 0
     * and page 1 goes to 2.
     */
    final void switchPagerToNextPage() {
        long time = System.currentTimeMillis();
        if (lastPressTime + CAROUSEL_SWITCH_INTERVAL <= time) {
            if (pager != null && carouselAdapter != null) {
                if (pager.getCurrentItem() == carouselAdapter.getCount() - 1) {
                    pager.setCurrentItem(0, true);
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
            }
        }
    }

    /**
     * Shows which search mode is selected: the active tab gets the primary text colour and its
     * selector bar, the other gets the secondary colour and an INVISIBLE selector that still keeps
     * its space. It also switches the hint to its search-mode form.
     */
    public void exploreDoSwitch() {
        if (isSearchHash) {
            usersSwitch.setTextColor(UIHelper.getThemeColor(getActivity(), android.R.attr.textColorSecondary));
            hashtagsSwitch.setTextColor(UIHelper.getThemeColor(getActivity(), android.R.attr.textColorPrimary));
            leftSelector.setVisibility(View.INVISIBLE);
            rightSelector.setVisibility(View.VISIBLE);
        } else {
            hashtagsSwitch.setTextColor(UIHelper.getThemeColor(getActivity(), android.R.attr.textColorSecondary));
            usersSwitch.setTextColor(UIHelper.getThemeColor(getActivity(), android.R.attr.textColorPrimary));
            leftSelector.setVisibility(View.VISIBLE);
            rightSelector.setVisibility(View.INVISIBLE);
        }

        setSearchInputHint();
    }

    /**
     * ExploreNewFragment
     * Should be called when this fragment is set to "invisible"
     */
    public void goBehindEnd() {
        // Asks TabActivity to hide this fragment only when isInBackground reports it is not in
        // front.
        if (isInBackground() && getActivity() != null) {
            ((TabActivity) getActivity()).hideFragment(this);
        }
    }

    /**
     * Hides the progress bar in the root view if the layout has one; does nothing before
     * onCreateView.
     */
    public void hideNuts(){
        try {
            if (view != null && view.findViewById(R.id.video_view_progressBar) != null) {
                view.findViewById(R.id.video_view_progressBar).setVisibility(View.GONE);
            }
        } catch(NullPointerException npe){}
    }

    /**
     * True when there is no fragment manager or the explore tab is not the active tab. On the
     * explore tab it is true only when a back-stack entry sits above this fragment and TabActivity
     * is not popping the whole stack at that moment.
     */
    public boolean isInBackground() {
        if (getFragmentManager() != null) {
            if (TabActivity.TabNumber.EXPLORE.position == ((TabActivity) getActivity()).getActiveTab()) {
                return !((TabActivity) getActivity()).isPoppingAllStack
                        && getFragmentManager().getBackStackEntryCount() > 0;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Posts a FragmentStatusEvent with status 7, tagged with this fragment's tag.
     */
    public void navigateTo() {
        FragmentStatusEvent event = new FragmentStatusEvent(getTag(), 7);
        AppController.eventBus.post(event);
    }

    /**
     * Builds the views for each view creation: uploads list, the channel grid with its four
     * chained adapters, search box and mode switches, carousel pager, swipe refresh and the upload
     * buttons. It ends in browse mode with the carousel visible; data arrives later through
     * resumeWithVisibility.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_explore_new,container, false);

        uploadsList = (AListView) view.findViewById(R.id.uploads_list);
        uploadsList.setVisibility(View.VISIBLE);
        uploadListAdapter = new UploadListAdapter(getActivity(), AppController.getUploadItems());
        uploadsList.setAdapter(uploadListAdapter);

        FastAdapter adapter = new FastAdapter<>();
        adapter.e(false);
        adapter.b(false);
        adapter.c(false);
        // Two columns, so single-span channel tiles sit two to a row.
        GridLayoutManager recyclerLayoutManager = new GridLayoutManager(getActivity(), 2);

        recyclerLayoutManager.a(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // Header and divider rows span both columns and every other item takes one, so a
                // divider row stands alone and channel tiles pair up after it.
                switch (adapter.getItemViewType(i)){
                    case R.layout.gallery_header_layout: return 2;
                    case R.layout.text_divider_item: return 2;
                    default: return 1;
                }
            }
        });

        channelsHeaderAdapter = new CustomItemAdapter<>(100);
        channelsItemAdapter = new CustomGenericItemAdapter<>(com.beltevik.lansator.item.ChannelItem.class, ChannelItem.class, 200);
        hashTagsHeaderAdapter = new CustomItemAdapter<>(300);
        hashTagsItemAdapter = new CustomGenericItemAdapter<>(com.beltevik.lansator.item.ChannelItem.class, ChannelItem.class, 400);

        // A tap on any grid item opens its channel using only its title, owner and uid; returning
        // true marks the click handled.
        adapter.a(new FastAdapter.OnClickListener<ChannelItem>(){

            @Override
            public boolean onClick(View v, IAdapter<ChannelItem> adapter, ChannelItem item, int position) {

                ChannelInfo channelInfo = new ChannelInfo();
                channelInfo.title = item.title;
                channelInfo.owner = item.owner;
                channelInfo.uid = item.uid;

                ((TabActivity) getActivity()).openChannel(channelInfo);

                return true;
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.a(recyclerLayoutManager);
        recyclerView.a((RecyclerView.ItemAnimator) null);
        // The adapters are nested with wrap, innermost being the FastAdapter whose click and span
        // rules are set above; all four header and item adapters must exist before this call.
        recyclerView.a(channelsHeaderAdapter.wrap(channelsItemAdapter.wrap(hashTagsHeaderAdapter.wrap(hashTagsItemAdapter.wrap(adapter)))));

        // Each header adapter starts with its divider at position 0; checkForEmptyHashtags relies
        // on that position.
        channelsHeaderAdapter.add_4(new TextDividerItem().withDividerText(getString(R.string.explore_top_galleries)));
        hashTagsHeaderAdapter.add_4(new TextDividerItem().withDividerText(getString(R.string.explore_hashtags)));

        searchSwitches = view.findViewById(R.id.explore_search_switches);
        search_tutorial = view.findViewById(R.id.search_tutorial);

        hashtagsSwitch =(TextView) view.findViewById(R.id.tabHASHTAGS);
        usersSwitch = (TextView) view.findViewById(R.id.tabUSERS);
        leftSelector = view.findViewById(R.id.explore_left_selector);
        rightSelector = view.findViewById(R.id.explore_right_selector);
        carousel = view.findViewById(R.id.carouselBox);
        pager = (ViewPager) view.findViewById(R.id.pager);
        // Records the touch time to pause auto-advance and returns false so the pager still
        // handles the swipe.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                lastPressTime = System.currentTimeMillis();
                return false;
            }
        });

        // Switching mode only changes isSearchHash and the visuals; the current text is not
        // searched again until it changes or the box is clicked.
        hashtagsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSearchHash = true;
                exploreDoSwitch();
            }

        });

        usersSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSearchHash = false;
                exploreDoSwitch();
            }
        });

        searchInput =(ClearableAutoCompleteTextView) view.findViewById(R.id.searchInput);
        // Clearing the box also empties the suggestions.
        searchInput.setOnClearListener(new ClearableAutoCompleteTextView.OnClearEventListener() {
            @Override
            public void onClear() {
                searchAdapter.clear();
                searchAdapter.notifyDataSetChanged();
            }
        });

/// This snippet sets the dropdown match the Parent View
        Point size = new Point();
        // Uses the full display width in pixels for the dropdown.
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;
        searchInput.setDropDownWidth(width);

        backBtn = (ImageView) view.findViewById(R.id.back_from_search);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchUI();
            }
        });

        exploreDoSwitch();

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Reopens the dropdown on focus only if earlier results remain.
                if (hasFocus) {
                    if (searchAdapter.getCount() > 0) {
                        searchInput.showDropDown();
                    }
                }
            }
        });

        search_tutorial.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSearchUI();
            }
        });

        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the box enters search mode and reruns the search for text of at least
                // two characters.
                showSearchUI();
                if (searchInput.getText().length() > 1) {
                    searchForString(searchInput.getText().toString());
                }
            }
        });

        // Holds both hashtag strings and users; the parse methods refill it and the item click
        // reads from it.
        searchAdapter = new ChannelsSearchAdapter(getActivity(),  R.layout.item_layout_sort_dropdown);
        searchInput.setAdapter(searchAdapter);

        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any pending search is cancelled on each change, so only the request for the
                // newest text can fill the dropdown.
                if (request != null && !request.isCanceled()) {
                    request.cancel();
                    request = null;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Searches start at two characters: "a" clears the suggestions, "ab" sends a
                // request.
                if (s.length() > 1) {
                    searchForString(s.toString());
                } else {
                    searchAdapter.clear();
                }
            }
        });

        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Hashtag rows are read from the row's text2 view. In user mode the row's user is
                // taken from the adapter's user list, which parseUserResponse fills.
                if (isSearchHash) {

                    TabActivity act=(TabActivity)ExploreNewFragment.this.getActivity();
                    CharSequence txt = ((TextView) view.findViewById(R.id.text2)).getText();
                    TagInfo item = new TagInfo();
                    item.tag = txt.toString();
                    item.parentTag = null;
                    act.openTag(item);
                } else {
                    if (!searchAdapter.isHash()) {
                        ((TabActivity) getActivity()).openUser(searchAdapter.getUser(i));
                    }
                }
            }
        });

        SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                offset = 0; // reset this value so that we refresh uploads with a 0 offset
                // If a fetch is already running this call does nothing, and the spinner stops when
                // that running request finishes or fails.
                fetchChannels();
            }
        };

        swipeLayout =(SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(refreshListener);

        int primary =UIHelper.getThemeColor(getActivity(), R.attr.paletteColor1);
        int accent =UIHelper.getThemeColor(getActivity(), R.attr.colorAccent);

        // Alternates the palette colour and the accent colour for the spinner.
        swipeLayout.setColorSchemeColors(primary, accent, primary, accent);

        view.findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets the global delete flag and redraws the uploads rows so they pick up the
                // flag.
                AppController.setShouldDeleteListViewItems(true);
                if (uploadListAdapter != null) {
                    uploadListAdapter.notifyDataSetChanged();
                }
            }
        });

        view.findViewById(R.id.clear_uploads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turns off delete mode, drops the stored upload items and hides the emptied list.
                AppController.setShouldDeleteListViewItems(false);
                AppController.setUploadItems(null);
                uploadListAdapter.clear();
                uploadListAdapter.notifyDataSetChanged();
                uploadsList.setVisibility(View.GONE);
            }
        });

        // carousel
        configureIndicator(view);
        // Also restores the centered default hint that the earlier exploreDoSwitch call replaced
        // with the search-mode hint.
        hideSearchUI(); // hide the search ui by default

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Coming into view while in front triggers a full resume and a status 2 event; being
        // hidden, or shown while still in the background, posts status 3.
        if (!hidden && !isInBackground()) {
            resumeWithVisibility();
            FragmentStatusEvent event = new FragmentStatusEvent(getTag(), 2);
            AppController.eventBus.post(event);
        } else {
            FragmentStatusEvent event = new FragmentStatusEvent(getTag(), 3);
            AppController.eventBus.post(event);
        }
    }

    @Override public void onPause() {

        // When backgrounded, the fragment is hidden and the shared carousel adapter dropped, so
        // configureIndicator builds a new one on the way back.
        if (isInBackground() && getActivity() != null) {
            ((TabActivity) getActivity()).hideFragment(this);
            carouselAdapter = null;
        }

        // Stops the carousel timer; without this the runnable would keep reposting itself while
        // paused.
        switchPagerHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();

        // The fragment is shown and refreshed only when in front; the carousel timer starts either
        // way.
        if (!isInBackground()) {
            ((TabActivity) getActivity()).showFragment(this);
            resumeWithVisibility();
        }

        switchPagerHandler.removeCallbacksAndMessages(null);
        // The first advance comes one interval after resume; clearing first prevents two chains of
        // the runnable running at once.
        switchPagerHandler.postDelayed(runnableCode, CAROUSEL_SWITCH_INTERVAL);
    }

    @Override public void onStart() {
        super.onStart();

        // onResume follows and calls resumeWithVisibility again, so it can run twice on start-up.
        if (!isInBackground()) {
            resumeWithVisibility();
        }
    }

    /**
     * Shows the progress bar if the layout has one; the counterpart of hideNuts.
     */
    public void showNuts(){
        try {
            if (view != null && view.findViewById(R.id.video_view_progressBar) != null) {
                view.findViewById(R.id.video_view_progressBar).setVisibility(View.VISIBLE);
            }
        } catch(NullPointerException npe){}
    }

    /**
     * Self-repeating tick: tries to advance the carousel, then schedules itself again until
     * onPause removes it.
     */
    Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            switchPagerToNextPage();

            switchPagerHandler.postDelayed(this, CAROUSEL_SWITCH_INTERVAL);
        }
    };
}
