/*
 * Drives a two-tab screen that shows an activity feed and a list of message threads, each loaded
 * as pages of JSON through Volley into list adapters. Activity paging uses lastEntryDate as a
 * "before" cursor: getJSON(true) starts from the current time, parseJson appends entries and
 * records the last entry's date, and scroll callbacks call getJSON(false) until a page returns
 * fewer than ten entries. Messages page the same way with messageLastEntryDate, while
 * messageAfterEntryDate marks the newest thread so a Timer can poll for newer threads and move
 * them to the top. Cursors, loading flags, the thread list and the timer are static, so every
 * instance shares them. Lifecycle callbacks and hidden-state changes run resumeWithVisibility to
 * reload and restart polling, and they cancel the timer on pause and stop.
 */
package com.beltevik.lansator.Activity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.CachedUsers;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.GlobalConstants;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TabActivity;
import com.beltevik.lansator.UploadListAdapter;
import com.beltevik.lansator.data.MessageThread;
import com.beltevik.lansator.events.UploadEvent;
import com.beltevik.lansator.feed.AListView;
import com.beltevik.lansator.feed.FeedUserItem;
import com.beltevik.lansator.feed.ListView;
import com.beltevik.lansator.feed.OnDetectScrollListener;
import com.beltevik.lansator.helpers.UIHelper;
import com.beltevik.lansator.messaging.MessageThreadAdapter;
import com.beltevik.lansator.messaging.MessagingFragment;
import com.beltevik.lansator.util.ComponentUtils;
import com.beltevik.lansator.util.ParseUtils;
import com.beltevik.lansator.volley.cJsonObjectRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFragment extends Fragment {


    /**
     * Activity endpoint; getNowURL and getContinueUrl append the access token and a "before"
     * timestamp in seconds.
     */
    private static final String BASE_URL = "https://www.photoshare.example/api/1.4/user/activity";
    /**
     * Message-thread endpoint; it is paged with a "before" timestamp and polled for newer threads
     * with an "after" timestamp.
     */
    private static final String MESSAGE_BASE_URL = "https://www.photoshare.example/api/1.2/user/msg";

    /**
     * Local broadcast action; when bReceiver receives it, message polling stops. The receiver is
     * registered in onCreateView and unregistered in onDestroyView.
     */
    public static final String PAUSE_POLLING_MSG =
            "beltevik.android.PAUSE_POLLING_MSG";

    /**
     * Backing list of ActivityListAdapter; it is created in onCreateView, so getJSON and parseJson
     * must not run before the view exists.
     */
    List<ActivityItem> items;
    private static final int tab = 3;
    /**
     * Static thread list; switchToMessaging replaces it with a new list and a new adapter each
     * time, and the parse methods change it in place and then notify that adapter.
     */
    static List<MessageThread> messages;

    /**
     * Starts true and is first cleared by the stopLoading call at the end of onCreateView; while
     * it is true, scroll and resume paths skip starting another activity request.
     */
    static boolean isLoading = true;
    /**
     * Paging cursor: 0 means the next parsed page replaces the list; otherwise it holds the date
     * of the last entry of the previous page and is sent as "before".
     */
    private static long lastEntryDate = 0;
    /**
     * Set when a page has fewer than ten entries or reports no success; once it is set, the scroll
     * callbacks stop asking for older activity pages.
     */
    static boolean reachedBottom = false;

    /**
     * Starts true, so resumeWithVisibility does not reload messages until stopMessageLoading has
     * run at least once.
     */
    static boolean isMessagingLoading = true;
    private static long messageLastEntryDate = 0;
    static boolean messagingReachedBottom = false;
    /**
     * Date of the newest thread seen; while it is 0 the timer task skips polling, so polling only
     * begins after a reset page has set it.
     */
    static long messageAfterEntryDate = 0;
    /**
     * True while a message request from this class is outstanding or after pauseMessagePolling;
     * the timer task returns early while it is set, and startTimer clears it.
     */
    static boolean paused = false;
    /**
     * Null whenever no polling is scheduled; cancelTimer sets it back to null, so the "timer ==
     * null" checks decide whether to start a new one.
     */
    private static Timer timer;
    /**
     * User name the activity feed was last loaded for; a mismatch with the stored preference name
     * forces a fresh load in resumeWithVisibility.
     */
    private static String username = "";

    ListView theListView;
    ListView messagingListView;

    SwipeRefreshLayout swipeLayout;
    private AListView uploadsList;
    private UploadListAdapter uploadListAdapter;
    private ActivityListAdapter adapter;
    private MessageThreadAdapter messagesAdapter;

    private View loadingView;

    private TextView activityTab, messagesTab;
    private View selector_left, selector_right;
    private View v;

    /**
     * Stops message polling when the PAUSE_POLLING_MSG action arrives and ignores every other
     * action.
     */
    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(PAUSE_POLLING_MSG)) {
                pauseMessagePolling();
            }
        }
    };

    /**
     * Nulls the field after cancelling because a cancelled java.util.Timer cannot schedule again;
     * startTimer must build a new one.
     */
    private static void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Fetches threads newer than messageAfterEntryDate. Setting paused makes timer ticks skip
     * while this request is pending, and both listeners clear it, so polling continues after a
     * failure or an empty response.
     */
    final void getAfterMessages() {
        final String url = getMessageAfterUrl();
        paused = true;
        cJsonObjectRequest myReq = new cJsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        paused = false;
                        if (response != null) {
                            try {
                                parseAfterMessageJson(response);
                            } catch (JSONException e) {
                                DLog.printErrorWithStackTrace(e);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        paused = false;
                    }
                });

        AppController.getInstance().addToRequestQueue(myReq);
    }

    /**
     * Continues activity paging from the last loaded entry; for example, if the previous page
     * ended at date 5000, this requests entries before=5000.
     */
    private static String getContinueUrl() {
        return BASE_URL + "?access_token=" + AppController.getToken() + "&before=" + lastEntryDate;
    }

    /**
     * Loads the first page (reset) or the next older page. On success it hides the no-connection
     * view, stops loading, parses, and shows the cat_layout view when the list is empty. On error
     * it stops loading and shows the no-connection view.
     */
    final void getJSON(final boolean reset) {
        // Clears the list at once for a reset; getNowURL also zeroes lastEntryDate, so parseJson
        // clears again when the page arrives.
        if (reset && items.size() > 0) items.clear();
        cJsonObjectRequest myReq = new cJsonObjectRequest(Request.Method.GET,
                reset ? getNowURL() : getContinueUrl(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hideNuts();
                        stopLoading();
                        if (response != null) {
                            try {
                                parseJson(response);
                                if (items.size() == 0) {
                                    showCat();
                                } else {
                                    hideCat();
                                }
                            } catch (JSONException e) {
                                DLog.printErrorWithStackTrace(e);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        stopLoading();
                        showNuts();
                    }
                });
        AppController.getInstance().addToRequestQueue(myReq);

        // Runs after queueing, but Volley delivers responses on the main thread later, so
        // isLoading is already true before either listener can call stopLoading.
        startLoading();
    }

    private static String getMessageAfterUrl() {
        return MESSAGE_BASE_URL + "?access_token=" + AppController.getToken() + "&after=" + messageAfterEntryDate;
    }

    private static String getMessageContinueUrl() {
        return MESSAGE_BASE_URL + "?access_token=" + AppController.getToken() + "&before=" + messageLastEntryDate;
    }

    /**
     * Besides building the URL, it zeroes messageLastEntryDate, which makes parseMessageJson clear
     * the list; "before" is the current time in seconds (milliseconds / 1000).
     */
    private static String getMessageNowURL() {
        messageLastEntryDate = 0;
        return MESSAGE_BASE_URL + "?access_token=" + AppController.getToken() + "&before=" + System.currentTimeMillis() / 1000;
    }

    /**
     * Message counterpart of getJSON. It also sets paused so the poll stays idle while the page
     * loads, and it passes reset to parseMessageJson so a reset page can set the "after" cursor.
     */
    final void getMessagesJSON(final boolean reset) {
        if (reset && messages.size() > 0) messages.clear();
        paused = true;
        cJsonObjectRequest myReq = new cJsonObjectRequest(Request.Method.GET,
                reset ? getMessageNowURL() : getMessageContinueUrl(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        paused = false;
                        hideMessageNuts();
                        stopMessageLoading();
                        if (response != null) {
                            try {
                                parseMessageJson(response, reset);
                                if (messages.size() == 0) {
                                    showMessageCat();
                                } else {
                                    hideMessageCat();
                                }
                            } catch (JSONException e) {
                                DLog.printErrorWithStackTrace(e);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        paused = false;
                        stopMessageLoading();
                        showMessageNuts();
                    }
                });
        AppController.getInstance().addToRequestQueue(myReq);

        startMessageLoading();
    }

    /**
     * Zeroes lastEntryDate as a side effect, so parseJson treats the response as a first page;
     * call it only when building a reset request.
     */
    public static String getNowURL() {
        lastEntryDate = 0;
        return BASE_URL + "?access_token=" + AppController.getToken() + "&before=" + System.currentTimeMillis() / 1000;
    }

    /**
     * Merges polled threads. Each entry replaces any existing thread with the same id, and entry
     * 0's date becomes the new "after" cursor. For example, existing [C, A] plus response [A]
     * gives [A, C]. A response without success changes nothing.
     */
    final void parseAfterMessageJson(JSONObject response) throws JSONException {
        if (response.getInt("success") > 0) {

            JSONArray entries = response.getJSONArray("entries");
            int count = entries.length();
            for (int i = 0; i < count; i++) {
                JSONObject jsonChildNode = (JSONObject) entries.get(i);
                MessageThread item = ParseUtils.parseMessageThread(jsonChildNode);
                MessageThread duplicate = null;
                // Linear search by id for each polled entry; only the first match is removed.
                for (MessageThread thread : messages) {
                    String itemUserName = thread.getId();
                    String userName = item.getId();
                    if (itemUserName.equals(userName)) {
                        duplicate = thread;
                        break;
                    }
                }
                if (duplicate != null) messages.remove(duplicate);
                if (i == 0) messageAfterEntryDate = item.getDate();
                // Each new entry is inserted at index i, so a batch keeps its response order above
                // the existing threads. For a response [A, B], the list becomes [A, B, ...].
                messages.add(i, item);
            }
            if (count > 0) {
                messagesAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds ActivityItems from short JSON keys, caches each entry's user, and keeps only the
     * handled types. The last entry's date becomes the paging cursor. When lastEntryDate is 0, the
     * list is replaced rather than appended to.
     */
    final void parseJson(JSONObject response) throws JSONException {
        CachedUsers userCache = AppController.getCachedUsers();

        // Stops the pull-to-refresh spinner even when the response reports no success.
        swipeLayout.setRefreshing(false);
        if (response.getInt("success") > 0) {
            if (lastEntryDate == 0) {
                theListView.invalidateViews();
                items.clear();
                adapter.notifyDataSetChanged();
            }


            JSONArray entries = response.getJSONArray("entries");
            int count = entries.length();
            // Treats ten as the page size. A page of 9 marks the end; a page of exactly 10 allows
            // one more request, and if that returns 0 entries it also sets the flag.
            if (count < 10) reachedBottom = true;
            for (int i = 0; i < count; i++) {
                JSONObject jsonChildNode = (JSONObject) entries.get(i);
                String description;
                ActivityItem item = new ActivityItem();
                String uid;
                // "t" is used as an index into ActivityType.values(), so the order of the enum
                // constants defines how server codes map to types; negative or too-large codes
                // leave the type null.
                int number = jsonChildNode.getInt("t");
                try {
                    item.type = ActivityType.values()[number];
                } catch (ArrayIndexOutOfBoundsException ignored) {
                    // Unknown types leave the type null and the entry is skipped
                }
                item.displayName = jsonChildNode.getString("f");
                item.userName = jsonChildNode.getString("e");

                item.userThumbURL = jsonChildNode.getString("g");
                item.seen = jsonChildNode.getInt("d");
                item.date = jsonChildNode.getInt("b");

                FeedUserItem user = new FeedUserItem();
                user.setDisplayName(item.displayName);
                user.setThumb(item.userThumbURL);
                user.setUserName(item.userName);

                // "h" is optional; when it is absent, verified keeps its default and the cached
                // user is not marked.
                if (jsonChildNode.has("h")) {
                    item.verified = jsonChildNode.getInt("h") > 0;
                    user.setVerified(item.verified);
                }
                // Each entry's user is cached, including entries that are later dropped because of
                // an unknown type.
                userCache.add(user);

                // The cursor comes from the last entry even when that entry is skipped, so paging
                // still moves past unknown types.
                if (i == count - 1) {
                    lastEntryDate = item.date;
                }
                // Only the types listed below set add; any other constant falls through the switch
                // and the entry is dropped.
                boolean add = false;
                if (item.type != null) {
                    switch (item.type) {
                        case ActivityLiked:
                        case ActivityRefyused:
                        case ActivityGallery:
                        case ActivityMentionLansator:
                            // For these types "o", "c" and "a" are read only when "o" exists; the
                            // item is added either way, leaving those fields unset when "o" is
                            // missing.
                            if (jsonChildNode.has("o")) {
                                description = jsonChildNode.getString("o");
                                item.description = description;
                                item.th = jsonChildNode.getString("c");
                                uid = jsonChildNode.getString("a");
                                item.uid = uid;
                            }

                            add = true;
                            break;
                        // Here "a", "o" and "c" are required; a missing key throws JSONException,
                        // which ends parsing of the rest of the page in the caller's catch. The
                        // comment text "z" is optional.
                        case ActivityCommented:
                        case ActivityMentionComment:
                            uid = jsonChildNode.getString("a");
                            item.uid = uid;
                            description = jsonChildNode.getString("o");
                            item.description = description;
                            item.th = jsonChildNode.getString("c");

                            if (jsonChildNode.has("z")) {
                                item.comment = jsonChildNode.getString("z");
                            } else {
                                item.comment = null;
                            }
                            add = true;
                            break;
                        case ActivityFollow:
                            item.following = jsonChildNode.getInt("j");
                            add = true;
                            break;
                        case ActivityFeatured:
                            description = jsonChildNode.getString("o");
                            item.description = description;
                            item.th = jsonChildNode.getString("c");
                            uid = jsonChildNode.getString("a");
                            item.uid = uid;
                            // The display name is blanked only on the item; the user added to the
                            // cache earlier kept the name from "f".
                            item.displayName = "";

                            add = true;
                            break;
                    }
                }
                if (add) items.add(item);
            }
            // Notifies once per page, after all entries are added.
            adapter.notifyDataSetChanged();
        } else {
            // A response without success also stops further paging.
            reachedBottom = true;
        }
    }

    /**
     * When messageLastEntryDate is 0, replaces the list; otherwise appends. On a reset page, entry
     * 0's date becomes the "after" poll cursor. On every page, the last entry's date becomes the
     * "before" cursor for the next page.
     */
    final void parseMessageJson(JSONObject response, boolean reset) throws JSONException {

        Log.d("parseMessageJson", response.toString());

        if (response.getInt("success") > 0) {
            if (messageLastEntryDate == 0) {
                messagingListView.invalidateViews();
                messages.clear();
            }
            JSONArray entries = response.getJSONArray("entries");
            int count = entries.length();
            // Uses the same ten-entry page threshold as parseJson.
            if (count < 10) messagingReachedBottom = true;

            for (int i = 0; i < count; i++) {
                JSONObject jsonChildNode = (JSONObject) entries.get(i);
                MessageThread item = ParseUtils.parseMessageThread(jsonChildNode);
                // Only a reset page moves the "after" cursor; older pages must not, because their
                // entries predate what is already shown.
                if (reset) {
                    if (i == 0) messageAfterEntryDate = item.getDate();
                    if (i == count - 1) {
                        messageLastEntryDate = item.getDate();
                    }
                } else {
                    if (i == count - 1) {
                        messageLastEntryDate = item.getDate();
                    }
                }

                messages.add(item);
            }
            if (count > 0) {
                messagesAdapter.notifyDataSetChanged();
            }
        } else {
            messagingReachedBottom = true;
        }
    }

    /**
     * Static so the broadcast receiver and other classes can call it; polling restarts only after
     * a later startTimer, which clears paused.
     */
    public static void pauseMessagePolling() {
        paused = true;
        cancelTimer();
    }

    /**
     * Registers this fragment as the active feed, rebinds the upload list, and then refreshes
     * whichever tab is visible. The messages tab reloads unless a message request is pending, and
     * it starts the timer if none exists. The activity tab reloads on a user change, an empty list
     * or new notifications. Finally it consumes JSON the host loaded in the background.
     */
    private void resumeWithVisibility() {
        AppController.setActiveFeedFragment(this);
        if (uploadListAdapter == null) {
            uploadListAdapter = new UploadListAdapter(getActivity(), AppController.getUploadItems());
        }
        uploadsList = (AListView) v.findViewById(R.id.uploadsList);
        uploadsList.setAdapter(uploadListAdapter);
        uploadListAdapter.notifyDataSetChanged();

        if (messagingListView.getVisibility() == View.VISIBLE) {
            if (!isMessagingLoading) {
                messagingReachedBottom = false;
                getMessagesJSON(true);
            }
            if (timer == null) {
                startTimer();
            }
        } else {
            if (!username.equals(AppController.getInstance().getUsernameFromPreferences())) {
                username = AppController.getInstance().getUsernameFromPreferences();
                startLoading();
                // startLoading sets isLoading first, so the check below sees it as true and no
                // second reload is issued for the same resume.
                getJSON(true);
            }
            // Because isLoading is checked, calling this from both onStart and onResume triggers
            // only one request: the first call sets isLoading, and the second call skips.
            if (items == null || items.size() == 0 || TabActivity.newNotifications > 0) {
                if (!isLoading) {
                    startLoading();
                    getJSON(true);
                }
            }
        }
        setActionBar();

        // Parse if we loaded in the background
        if (((TabActivity) getActivity()).activityJSON != null) {
            try {
                // If a reload was just started, getNowURL zeroed lastEntryDate, so this payload
                // replaces the list; otherwise it is appended to the current page. The field is
                // cleared afterwards so it is parsed only once.
                parseJson(((TabActivity) getActivity()).activityJSON);
            } catch (JSONException e) {
                DLog.printErrorWithStackTrace(e);
            }
            ((TabActivity) getActivity()).activityJSON = null;
        }
    }


    /**
     * Configures the host's action bar for this screen. Tapping the title or logo scrolls the
     * activity list to the top; from position 50, for example, it first jumps to 10 and then
     * smooth-scrolls only ten rows.
     */
    private void setActionBar() {
        TabActivity.setActionBarSolid(getActivity());
        ((TabActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.title_activity_feed));
        ((TabActivity) getActivity()).setActionBarHideButtons();
        ((TabActivity) getActivity()).showFindFriendAction();

        View customTitle = ((TabActivity) getActivity()).actionBar.a().findViewById(R.id.action_bar_title);
        View customLogo = ((TabActivity) getActivity()).actionBar.a().findViewById(R.id.action_bar_logo);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (theListView != null) {
                    if (theListView.getFirstVisiblePosition() > 20)
                        theListView.setSelection(10);
                    theListView.smoothScrollToPosition(0);
                }
            }
        };
        customTitle.setOnClickListener(listener);
        customLogo.setOnClickListener(listener);
        ((TabActivity) getActivity()).actionBar.c();

        ImageButton customViewButton = (ImageButton) ((TabActivity) getActivity()).actionBar.a().findViewById(R.id.actionbar_msg_button);
        ImageButton settingsButton = (ImageButton) ((TabActivity) getActivity()).actionBar.a().findViewById(R.id.action_settings_button);
        // Both action-bar buttons are hidden here; the message button still gets its click handler
        // below.
        settingsButton.setVisibility(View.GONE);

        customViewButton.setVisibility(View.GONE);
        customViewButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_message_new));
        customViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the new-message screen also stops polling, since this list is no longer
                // on screen.
                ComponentUtils.transactionToFragment(new MessagingFragment(), getActivity(), "new_message");
                pauseMessagePolling();
            }
        });
    }

    /**
     * Hides swipe_outside and wires the two tab labels; each one switches only when the other list
     * is showing, so tapping the active tab does not rebuild or reload anything.
     */
    private void setUpTabs() {

        v.findViewById(R.id.swipe_outside).setVisibility(View.GONE);

        activityTab = (TextView) v.findViewById(R.id.activity_tab);
        selector_left = v.findViewById(R.id.selector_left);
        selector_right = v.findViewById(R.id.selector_right);

        activityTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (messagingListView.getVisibility() == View.VISIBLE)
                    switchToActivity();
            }
        });

        messagesTab = (TextView) v.findViewById(R.id.messages_tab);
        messagesTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (theListView.getVisibility() == View.VISIBLE)
                    switchToMessaging();
            }
        });

    }

    /**
     * Shows the progress view only when the swipe spinner is not already refreshing, so only one
     * indicator is visible at a time.
     */
    final void startLoading() {
        isLoading = true;

        if (!swipeLayout.isRefreshing())
            loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Shares loadingView with the activity tab, and unlike startLoading it ignores the swipe
     * spinner.
     */
    private void startMessageLoading() {
        isMessagingLoading = true;
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Schedules polling with the first tick immediately and later ticks every
     * POLLING_INTERVAL_MESSAGES milliseconds. Ticks run on the Timer's own thread, so the request
     * is posted to a Handler bound to the calling thread's Looper.
     */
    private void startTimer() {
        final Handler handler = new Handler();
        timer = new Timer();
        // Clears any earlier pause so the new timer's ticks are not suppressed.
        paused = false;

        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {

                if (paused) return;
                if (messageAfterEntryDate == 0) return;
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            getAfterMessages();
                        } catch (Exception e) {
                            DLog.printErrorWithStackTrace(e);
                        }
                    }
                });
            }
        };
        timer.schedule(doAsynchronousTask, 0, GlobalConstants.POLLING_INTERVAL_MESSAGES);
    }

    /**
     * The null checks let response callbacks call this even when the views are missing; it also
     * hides the host's notifications bubble whenever the host activity is attached.
     */
    final void stopLoading() {
        isLoading = false;
        if (swipeLayout != null)
            swipeLayout.setRefreshing(false);

        if (loadingView != null)
            loadingView.setVisibility(View.GONE);

        if (getActivity() != null) {
            ((TabActivity) getActivity()).hideNotificationsBubble();
        }
    }

    /**
     * Hides the same progress view used by the activity tab.
     */
    final void stopMessageLoading() {
        isMessagingLoading = false;
        if (loadingView != null)
            loadingView.setVisibility(View.GONE);
    }

    /**
     * Shows the activity list and its refresh layout, marks the left tab as active and cancels
     * polling, since polling runs only while the messages tab is shown.
     */
    final void switchToActivity() {
        theListView.setVisibility(View.VISIBLE);
        swipeLayout.setVisibility(View.VISIBLE);
        messagingListView.setVisibility(View.GONE);
        activityTab.setTextColor(UIHelper.getThemeColor(getActivity(), R.attr.active_text_color));
        messagesTab.setTextColor(UIHelper.getThemeColor(getActivity(), R.attr.inactive_text_color));
        selector_left.setVisibility(View.VISIBLE);
        selector_right.setVisibility(View.INVISIBLE);

        cancelTimer();
    }

    /**
     * Each switch starts the thread list over with a fresh list and adapter, clears the
     * end-of-list flag, loads the first page, and starts polling if no timer exists.
     */
    final void switchToMessaging() {
        theListView.setVisibility(View.GONE);
        swipeLayout.setVisibility(View.GONE);
        messagingListView.setVisibility(View.VISIBLE);
        selector_left.setVisibility(View.INVISIBLE);
        selector_right.setVisibility(View.VISIBLE);
        activityTab.setTextColor(UIHelper.getThemeColor(getActivity(), R.attr.inactive_text_color));
        messagesTab.setTextColor(UIHelper.getThemeColor(getActivity(), R.attr.active_text_color));
        messages = new ArrayList<>();
        messagesAdapter = new MessageThreadAdapter(getActivity(), messages);
        messagingListView.setAdapter(messagesAdapter);
        messagingReachedBottom = false;
        getMessagesJSON(true);
        if (timer == null) {
            startTimer();
        }
    }

    /**
     * Becoming visible in the foreground resumes loading; being hidden or moving behind another
     * fragment pauses polling.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && !isInBackground())
            resumeWithVisibility();
        else
            pauseMessagePolling();
    }

    /**
     * Hides the fragment in the host when another fragment covers it, and always cancels polling.
     */
    @Override
    public void onPause() {
        if (isInBackground() && getActivity() != null) {
            ((TabActivity) getActivity()).hideFragment(this);
        }

        super.onPause();
        cancelTimer();
    }

    /**
     * Shows the fragment in the host and refreshes it only when it is the foreground fragment of
     * the active tab.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isInBackground()) {
            ((TabActivity) getActivity()).showFragment(this);
            resumeWithVisibility();
        }
    }

    /**
     * Registers for UploadEvent here, paired with the unregister call in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!isInBackground()) {
            resumeWithVisibility();
        }
        AppController.eventBus.register(this);
    }

    @Override
    public void onStop() {
        // Unregister the event bus.
        AppController.eventBus.unregister(this);
        super.onStop();
        // Polling stops whenever the fragment stops; it restarts through resumeWithVisibility.
        cancelTimer();
    }

    /**
     * Shows the no_connection view in place of the activity list; the swallowed
     * NullPointerException covers a list field that is still null.
     */
    public void showNuts() {
        try {
            if (v != null && v.findViewById(R.id.no_connection) != null) {
                v.findViewById(R.id.no_connection).setVisibility(View.VISIBLE);
                theListView.setVisibility(View.GONE);
            }
        } catch (NullPointerException ignored) {
        }
    }

    public void hideNuts() {
        try {
            if (v != null && v.findViewById(R.id.no_connection) != null) {
                v.findViewById(R.id.no_connection).setVisibility(View.GONE);
                theListView.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Message-tab variant: it swaps the no_connection view with the messaging list instead of the
     * activity list.
     */
    public void showMessageNuts() {
        try {
            if (v != null && v.findViewById(R.id.no_connection) != null) {
                v.findViewById(R.id.no_connection).setVisibility(View.VISIBLE);
                messagingListView.setVisibility(View.GONE);
            }
        } catch (NullPointerException ignored) {
        }
    }

    public void hideMessageNuts() {
        try {
            if (v != null && v.findViewById(R.id.no_connection) != null) {
                v.findViewById(R.id.no_connection).setVisibility(View.GONE);
                messagingListView.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Shows the cat_layout view in place of the messaging list when a loaded page left no threads.
     */
    public void showMessageCat() {
        try {
            if (v != null && v.findViewById(R.id.cat_layout) != null) {
                v.findViewById(R.id.cat_layout).setVisibility(View.VISIBLE);
                messagingListView.setVisibility(View.GONE);
            }
        } catch (NullPointerException ignored) {
        }
    }

    public void hideMessageCat() {
        try {
            if (v != null && v.findViewById(R.id.cat_layout) != null) {
                v.findViewById(R.id.cat_layout).setVisibility(View.GONE);
                messagingListView.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Hides the cat_layout view and shows the activity list again after a page with entries.
     */
    public void hideCat() {
        try {
            if (v != null && v.findViewById(R.id.cat_layout) != null) {
                v.findViewById(R.id.cat_layout).setVisibility(View.GONE);
                theListView.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException ignored) {
        }
    }

    public void showCat() {
        try {
            if (v != null && v.findViewById(R.id.cat_layout) != null) {
                v.findViewById(R.id.cat_layout).setVisibility(View.VISIBLE);
                theListView.setVisibility(View.GONE);
            }
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Inflates the layout, registers the pause receiver, and wires the tabs, the upload list,
     * paging scroll listeners, the retry view and pull-to-refresh. The closing stopLoading clears
     * the initial isLoading so the first resume can start a load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.activity_feed, container, false);

        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PAUSE_POLLING_MSG);
        bManager.registerReceiver(bReceiver, intentFilter);

        setUpTabs();

        uploadsList = (AListView) v.findViewById(R.id.uploadsList);
        uploadsList.setVisibility(View.VISIBLE);
        uploadListAdapter = new UploadListAdapter(getActivity(), AppController.getUploadItems());
        uploadsList.setAdapter(uploadListAdapter);

        loadingView = v.findViewById(R.id.progress_view);

        messagingListView = (ListView) v.findViewById(R.id.messaging_listview);
        messagingListView.setOnDetectScrollListener(new OnDetectScrollListener() {

            @Override
            public void onDownScrolling() {
            }

            @Override
            public void onFlingFromPosition(int position) {
                // Loads the next page when the fling starts within 24 rows of the end; for
                // example, with 30 threads a fling from position 10 loads (30 <= 34), but one from
                // position 5 does not (30 <= 29 is false).
                if (!isMessagingLoading && !messagingReachedBottom && messages.size() <= position + 24)
                    getMessagesJSON(false);
            }

            @Override
            public void onOverScrolledTop() {
            }

            @Override
            public void onTop() {
            }

            @Override
            public void onScrollStopped() {
            }

            @Override
            public void onAlmostBottom() {

            }

            @Override
            public void onScrolling(int firstVisibleItem, int mFirstVisibleItem, int visibleItemCount) {
            }

            @Override
            public void onBottom() {
                // Reaching the bottom requests older threads unless a request is pending or the
                // last page was short.
                if (!isMessagingLoading && !messagingReachedBottom) getMessagesJSON(false);
            }

            @Override
            public void onUpScrolling() {

            }

            @Override
            public void onOverScrolled(int scrollupPosition) {

            }

            @Override
            public void onTouching() {
            }

            @Override
            public void onFling() {

            }

            @Override
            public void onScrollSlow() {

            }
        });

        theListView = (ListView) v.findViewById(R.id.activityList);
        theListView.setOnDetectScrollListener(new OnDetectScrollListener() {

            @Override
            public void onFlingFromPosition(int position) {
                // Same 24-row look-ahead as the messaging list, applied to activity items.
                if (!isLoading && !reachedBottom && items.size() <= position + 24) getJSON(false);
            }

            @Override
            public void onDownScrolling() {
            }

            @Override
            public void onOverScrolledTop() {
            }

            @Override
            public void onTop() {
            }

            @Override
            public void onScrollStopped() {
            }

            @Override
            public void onScrolling(int firstVisibleItem, int mFirstVisibleItem, int visibleItemCount) {

            }

            @Override
            public void onBottom() {
                // Requests the next older activity page at the bottom unless one is pending or
                // paging has ended.
                if (!isLoading && !reachedBottom) getJSON(false);
            }

            @Override
            public void onAlmostBottom() {
            }

            @Override
            public void onUpScrolling() {

            }

            @Override
            public void onOverScrolled(int scrollupPosition) {
            }

            @Override
            public void onTouching() {
            }

            @Override
            public void onFling() {

            }

            @Override
            public void onScrollSlow() {

            }
        });
        // Tapping the no-connection view hides it and retries a full activity reload; the
        // listener's parameter is the tapped view, not the layout root.
        v.findViewById(R.id.no_connection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                startLoading();
                getJSON(true);
            }
        });
        // Listeners above read items only when they fire, so creating the list here is early
        // enough.
        items = new ArrayList<ActivityItem>();
        adapter = new ActivityListAdapter(getActivity(), items);
        theListView.setAdapter(adapter);

        // Marks the spinner as refreshing first so startLoading does not also show the progress
        // view.
        SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeLayout.setRefreshing(true);
                startLoading();
                getJSON(true);
            }
        };

        // startLoading and stopLoading read swipeLayout, so nothing may call them before this
        // assignment.
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        swipeLayout.setOnRefreshListener(refreshListener);

        int primary = UIHelper.getThemeColor(getActivity(), R.attr.pullToRefreshFirstColor);
        int accent = UIHelper.getThemeColor(getActivity(), R.attr.global_accent_color);
        // The four-color cycle alternates between the theme's pull-to-refresh color and its accent
        // color.
        swipeLayout.setColorSchemeColors(primary, accent, primary, accent);

        stopLoading();
        return v;
    }

    @Override
    public void onDestroyView() {
        // Unregisters the receiver registered in onCreateView, since the view it acts for is being
        // destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bReceiver);
        super.onDestroyView();
    }

    /**
     * Delivered on the main thread, so the upload adapter can be notified directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UploadEvent event) {
        uploadListAdapter.notifyDataSetChanged();
    }

    /**
     * True when there is no fragment manager, when another tab is active, or when the activity tab
     * has back-stack entries and the host is not popping its whole stack.
     */
    public boolean isInBackground() {
        if (getFragmentManager() == null) return true;
        if (TabActivity.TabNumber.ACTIVITY.position == ((TabActivity) getActivity()).getActiveTab()) {
            return !((TabActivity) getActivity()).isPoppingAllStack && getFragmentManager().getBackStackEntryCount() > 0;
        } else {
            return true;
        }
    }

    /**
     * Same checks as isInBackground, but it needs at least two back-stack entries, so it is true
     * only when this fragment is at least two levels deep.
     */
    public boolean isWayBackinBackground() {
        if (getFragmentManager() == null) return true;
        if (TabActivity.TabNumber.ACTIVITY.position == ((TabActivity) getActivity()).getActiveTab()) {
            return !((TabActivity) getActivity()).isPoppingAllStack && getFragmentManager().getBackStackEntryCount() > 1;
        } else {
            return true;
        }
    }

    // Hides if in background
    public void goBehindEnd() {
        // Does nothing when the fragment is in the foreground or detached from its activity.
        if (isInBackground() && getActivity() != null) {
            ((TabActivity) getActivity()).hideFragment(this);
        }
    }
}
