/*
 * Shows an explore screen made of a header with an auto-scrolling carousel and shortcut links, a
 * grid of galleries and hashtags, and a search overlay for users or hashtags. fetchExplore sends
 * the explore request through AppUtils, and parseResponse splits the returned entries into gallery
 * and hashtag models and rebuilds the carousel list in place. Five ordered adapter layers are
 * wrapped around one FastAdapter, and the click listener tells the sections apart by their order
 * values. The static fetching flag keeps fetches from overlapping, and handler drives the carousel
 * loop. onPause detaches the carousel and stops that loop and location tracking, and onResume
 * rebuilds the carousel and either restores the cached models or fetches again.
 */
package app.ui;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.fastadapter.utils.Function;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.config.AnalyticsEvent;
import app.api.ApiCrypto;
import app.net.request.JsonRequest;
import app.details.ItemListSection;
import app.details.ModelOrderedItem;
import app.details.OrderedItem;
import app.di.Navigator;
import app.feed2.AppLog;
import app.ui.items.LansatorChannelItem;
import app.ui.items.ContainerItem;
import app.ui.items.EmptyExploreItem;
import app.ui.items.FriendListItem2;
import app.ui.items.TextDividerItem;
import app.model2.CarouselEntry;
import app.model2.ChannelItem;
import app.model2.FeedUserItem;
import app.model2.LocationInfo;
import app.model2.AddressPayload;
import app.model2.LansatorRecord;
import app.model2.Location2;
import app.model2.NamedValue;
import app.model2.UserCategory;
import app.util.AppUtils;
import app.share.Enableable;
import app.share.RowOptions;
import app.util.PermissionManager;
import app.util.ViewUtils;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.activities.TabActivity;
import com.beltevik.lansator.services.location.LansatorLocationBackgroundService;
import com.beltevik.lansator.views.widgets.CirclePageIndicator;
import com.beltevik.lansator.views.widgets.ClearableAutoCompleteTextView;
import com.beltevik.lansator.views.widgets.TabLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes swipe-to-refresh callbacks through onRefresh, and implements Enableable through isEnabled,
 * which closes the search overlay when it is open.
 */
public class ExploreFragment extends BaseFragment2 implements SwipeRefreshLayout.OnRefreshListener, Enableable {

    /**
     * Tag passed to AppLog in the debug and error paths below.
     */
    public static final String TAG = ExploreFragment.class.getSimpleName();
    public SwipeRefreshLayout swipeRefresh;

    /**
     * Holds the search request most recently queued by search, whether it was a user search or a
     * hashtag search.
     */
    public com.android.volley.Request currentRequest;
    /**
     * Holds the search results list. onCreateView wraps it around its own FastAdapter and sets it
     * on searchList, separate from the explore grid.
     */
    public ItemAdapter<FriendListItem2> searchAdapter = new ItemAdapter<>();
    /**
     * Picks the hashtag endpoint over the user endpoint in search and picks the hint text in
     * updateSearchHint. showSearchUi also uses it to select the second tab.
     */
    public boolean hashtagMode = false;
    /**
     * While this is 0, parseResponse replaces the carousel and both models instead of appending to
     * them.
     */
    public int pageOffset = 0;


    /**
     * The five sections get orders 50, 100, 200, 300 and 400 in onCreateView. The click listener
     * compares adapter.getOrder() with exploreAdapter.order and hashtagAdapter.order to tell which
     * section a tapped item came from.
     */
    public OrderedItem<ContainerItem> rootAdapter;
    public OrderedItem<TextDividerItem> dividerAdapter;
    public ModelOrderedItem<ChannelItem, LansatorChannelItem> exploreAdapter;
    public OrderedItem hashtagHeaderAdapter;
    public ModelOrderedItem<ChannelItem, LansatorChannelItem> hashtagAdapter;

    /**
     * This flag is static, so it is shared by every instance. While one fetch is in flight,
     * fetchExplore on any instance returns without sending. The success callback and the error
     * callback both clear it.
     */
    public static boolean fetching = false;

    /**
     * Caches the model lists from the last parse. When both lists and carouselView are set,
     * onResume refills the adapters from them instead of fetching.
     */
    public List<ChannelItem> exploreEntries;
    public List<ChannelItem> hashtagEntries;

    public View rootView;
    public View headerView;
    public ViewPager carouselPager;
    /**
     * setupCarousel recreates this adapter on each call and hands it the same carouselItems list.
     * parseResponse therefore edits that list in place and only calls notifyDataSetChanged.
     */
    public ItemListSection carouselAdapter;
    public ArrayList<CarouselEntry> carouselItems = new ArrayList<>();
    /**
     * Only the carousel loop is posted here. onPause and onResume clear everything on this handler
     * with removeCallbacksAndMessages(null).
     */
    public Handler handler = new Handler();
    public ClearableAutoCompleteTextView searchInput;
    public RecyclerView searchList;
    public RecyclerView exploreList;
    public TabLayout searchTabs;

    /**
     * The carousel's touch listener sets this. scrollCarousel skips its step until 4000 ms have
     * passed since the last touch.
     */
    public long lastTouchTime;
    public ImageView backButton;
    public View searchTutorialView;
    public View carouselView;

    // Permission helper for when the user has selected to share their location
    public PermissionManager permissionHelper;

    /**
     * rootView posts this 3 s after a failed fetch. Any exception is logged instead of thrown, so
     * a retry that runs after the view has gone cannot crash.
     */
    public final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                retryFetch(ExploreFragment.this);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    };

    public Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            autoScrollCarousel(ExploreFragment.this);
            // Reposts itself every 4000 ms; onResume clears the handler before starting this loop so two
            // loops never run at once.
            handler.postDelayed(autoScrollRunnable, 4000);
        }
    };


    /**
     * Runs only while the tabs are not visible, so calling it again does not restart the fade. It
     * shows the back button and tabs, hides the carousel, and fades the tutorial from 0 to 1 over
     * 300 ms. In hashtag mode it first selects tab 1 so the tabs match the mode.
     */
    public static void showSearchUi(ExploreFragment exploreFragment) {
        if (exploreFragment.searchTabs.getVisibility() != View.VISIBLE) {
            if (exploreFragment.hashtagMode) {
                exploreFragment.searchTabs.getTabAt(1).select();
            }
            exploreFragment.backButton.setVisibility(View.VISIBLE);
            exploreFragment.searchTabs.setVisibility(View.VISIBLE);
            exploreFragment.carouselView.setVisibility(View.GONE);

            // A new animate() on the same view cancels a fade-out still running from hideSearchUi.
            // A cancelled ViewPropertyAnimator skips its end action, so the tutorial is not set to
            // GONE after this fade-in starts.
            exploreFragment.searchTutorialView.clearAnimation();
            exploreFragment.searchTutorialView.setVisibility(View.VISIBLE);
            exploreFragment.searchTutorialView.setAlpha(0f);
            exploreFragment.searchTutorialView.animate()
                    .alpha(1f)
                    .setDuration(300)
                    .start();
        }
    }

    /**
     * Returns early when the tabs are already GONE, so calling it several times is harmless.
     * onCreateView, onPause, the back button and isEnabled all call it. It clears the query, hides
     * the keyboard, brings the carousel back, hides the results, and fades the tutorial out before
     * setting it GONE.
     */
    public final void hideSearchUi() {
        if (searchTabs.getVisibility() == View.GONE)
            return;

        searchInput.setText("");
        backButton.setVisibility(View.GONE);
        searchTabs.setVisibility(View.GONE);
        // getActivity() is dereferenced here, so this needs the fragment to be attached. Calls
        // from onPause and from the back button meet that.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        // carouselView is assigned in onCreateView. If it is null here, the NullPointerException
        // is logged at debug level and the rest of the method still runs.
        try {
            carouselView.setVisibility(View.VISIBLE);
        } catch (NullPointerException e) {
            AppLog.logDebug(TAG, "hideSearchUI" + e);
        }
        searchList.setVisibility(View.GONE);

        searchTutorialView.clearAnimation();
        searchTutorialView.setAlpha(1f);
        searchTutorialView.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        searchTutorialView.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    /**
     * Static wrapper that the back button's click listener calls.
     */
    public static void hideSearchFromBack(final ExploreFragment exploreFragment) {
        exploreFragment.hideSearchUi();
    }

    /**
     * This nested class is static, so it keeps no implicit reference to the fragment, only the
     * dialog and navigator taken at construction. doInBackground polls the static lastLocation off
     * the main thread. onPostExecute then runs on the main thread, dismisses the dialog, and
     * either opens the nearby screen or shows a toast.
     */
    public static class LocationWaitTask extends AsyncTask<Context, Integer, Void> {
        public final ProgressDialog progressDialog;
        public final Navigator navigator;

        public LocationWaitTask(ExploreFragment exploreFragment) {
            // getActivity() must be non-null here, so the task has to be built while the fragment
            // is attached. requestNearbyLocation checks rootView's context before building it.
            this.progressDialog = new ProgressDialog(exploreFragment.getActivity());
            this.navigator = exploreFragment.presenter;
        }

        @Override
        public void onPreExecute() {
            progressDialog.setMessage(progressDialog.getContext().getString(R.string.m_GATHERING_LOCATION));
            progressDialog.show();
            ViewUtils.styleProgressDialog(progressDialog);
        }

        @Override
        public Void doInBackground(Context... contexts) {
            Long tsLong = Calendar.getInstance().getTimeInMillis();
            // Checks about once a second for up to 10 s. If a location arrives at 3.2 s, the check
            // at about 4 s ends the loop. If none arrives, the first check at or past 10000 ms
            // ends it. An interrupt is printed and the loop keeps going.
            while (LansatorLocationBackgroundService.lastLocation == null && Calendar.getInstance().getTimeInMillis() - tsLong < 10000) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Dismisses the dialog only if it is still showing, so dismiss is not called on a
            // dialog that has already closed.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Reads the static field again after the wait, so a location that arrived during
            // polling is used.
            LocationInfo locationToUse = LansatorLocationBackgroundService.lastLocation;
            if (locationToUse != null) {
                navigator.openNearby(locationToUse);
            } else {
                Toast.makeText(progressDialog.getContext(), progressDialog.getContext().getString(R.string.m_LOCATION_SETTINGS), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Does nothing without rootView or with an invalid context. Otherwise it starts tracking,
     * which onPause stops. A cached location opens the nearby screen at once. Without one,
     * LocationWaitTask waits for a location.
     */
    public final void requestNearbyLocation() {
        if (rootView == null || !AppUtils.isValidContext(rootView.getContext())) {
            return;
        }
        LansatorLocationBackgroundService.startTracking(rootView.getContext());
        LocationInfo locationToUse = LansatorLocationBackgroundService.lastLocation;
        if (locationToUse != null) {
            //have a location
            presenter.openNearby(locationToUse);
            return;
        }

        //wait for a location
        AsyncTask<Context, Integer, Void> locationWaitTask = new LocationWaitTask(this);
        // THREAD_POOL_EXECUTOR lets the polling of up to 10 s run beside other AsyncTasks instead
        // of queuing on the default serial executor. The empty Context array is enough because
        // doInBackground ignores its arguments.
        locationWaitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.explore_fragment, container, false);

        //Set the bottom padding to accommodate the virtual navigation bar.
        rootView.setPadding(0, 0, 0, ViewUtils.getNavigationBarHeight(getContext()));

        // This single FastAdapter sits at the bottom of the explore list. The ordered section
        // adapters are wrapped on top of it below.
        final FastAdapter fastAdapter = new FastAdapter<>();
        fastAdapter.withSelectable(false);
        fastAdapter.withMultiSelect(false);
        fastAdapter.withSelectOnLongClick(false);

        // define out 2-span layout manager to be used with the list
        final GridLayoutManager glm = new GridLayoutManager(getActivity(), 2);

        // change the gridLayoutManager to handle the item which uses 2 spans
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Full-width types take both spans: the header container, the empty-hashtags
                // placeholder and the text dividers. Channel tiles take one span, so two tiles
                // share a row.
                int type = fastAdapter.getItem(position).getType();

                if (type == R.layout.container_item ||
                        type == R.layout.empty_explore_list_item ||
                        type == R.layout.text_divider_list_item)
                    return 2;


                return 1;
            }
        });

        rootAdapter = new OrderedItem<>(50);
        dividerAdapter = new OrderedItem<>(100);
        exploreAdapter = new ModelOrderedItem<>(new Function<ChannelItem, LansatorChannelItem>() {
            @Override
            public LansatorChannelItem apply(ChannelItem channelItem) {
                return new LansatorChannelItem(channelItem);
            }
        }, 200);
        hashtagHeaderAdapter = new OrderedItem<>(300);
        hashtagAdapter = new ModelOrderedItem<>(new Function<ChannelItem, LansatorChannelItem>() {
            @Override
            public LansatorChannelItem apply(ChannelItem channelItem) {
                return new LansatorChannelItem(channelItem);
            }
        }, 400);

        // Every path returns false. A tapped channel first has its galleryCount reset to 0 and its
        // row rebound. In the explore section, a gallery opens its category with its thumb URL and
        // any other item opens its hashtag. In the hashtag section, a gallery opens its category
        // without a thumb and any other item opens its hashtag. Items from other sections do
        // nothing.
        fastAdapter.withOnClickListener(new FastAdapter.OnClickListener() {
            @Override
            public boolean onClick(View view, IAdapter adapter, IItem item, int position) {
                if (item instanceof LansatorChannelItem) {
                    LansatorChannelItem channelListItem = (LansatorChannelItem) item;
                    channelListItem.getModel().galleryCount = 0;
                    fastAdapter.notifyAdapterItemRangeChanged(position, 1, null);
                    if (adapter.getOrder() == exploreAdapter.order) {
                        if (channelListItem.getModel().gallery) {
                            presenter.openCategory(channelListItem.getModel().uid, channelListItem.getModel().title, null, channelListItem.getModel().thumbUrl, null, null, channelListItem.getModel().featured, true);
                            return false;
                        }
                    } else {
                        if (adapter.getOrder() != hashtagAdapter.order) {
                            return false;
                        }
                        if (channelListItem.getModel().gallery) {
                            presenter.openCategory(channelListItem.getModel().uid, channelListItem.getModel().title, null, null, null, null, channelListItem.getModel().featured, true);
                            return false;
                        }
                    }
                    // The uid is stripped of '#' characters before opening the hashtag, so
                    // "#sunset" opens "sunset".
                    presenter.openHashtag(channelListItem.getModel().uid.replace("#", ""));
                }
                return false;
            }
        });
        exploreList = rootView.findViewById(R.id.exploreRecyclerView);
        exploreList.setLayoutManager(glm);
        // With no item animator, the row rebind after a click and model replacements are drawn
        // without change animations.
        exploreList.setItemAnimator(null);
        // Each wrap puts one section on top of the previous layer. Reading from the outermost
        // adapter in, the list shows header, galleries divider, galleries, hashtags divider with
        // its placeholder, then hashtags. Only rootAdapter, the outermost layer, is set on the
        // RecyclerView.
        hashtagAdapter.wrap(fastAdapter);
        hashtagHeaderAdapter.wrap(hashtagAdapter);
        exploreAdapter.wrap(hashtagHeaderAdapter);
        dividerAdapter.wrap(exploreAdapter);
        rootAdapter.wrap(dividerAdapter);
        exploreList.setAdapter(rootAdapter);

        // Inflated with exploreList as parent only to get layout params, and not attached to it.
        // The header is then shown as the first list row inside a ContainerItem 368 dp high.
        headerView = inflater.inflate(R.layout.explore_header, exploreList, false);
        ContainerItem headerItem = new ContainerItem();
        headerItem.containerHeight = ViewUtils.dpToPx(368f);
        headerItem.content = headerView;
        rootAdapter.add(headerItem);

        TextDividerItem galleriesDivider = new TextDividerItem();
        galleriesDivider.text = getString(R.string.m_EXPLORE_SUBSCRIBED_GALLERIES);
        dividerAdapter.add(galleriesDivider);

        TextDividerItem hashtagsDivider = new TextDividerItem();
        hashtagsDivider.text = getString(R.string.m_EXPLORE_FOLLOWING_HASHTAGS);
        // This divider is index 0 of hashtagHeaderAdapter. parseResponse relies on that when it
        // treats a count above 1 as "placeholder present" and removes index 1.
        hashtagHeaderAdapter.add(hashtagsDivider);

        FastAdapter<FriendListItem2> searchFastAdapter = new FastAdapter<>();
        searchFastAdapter.withSelectable(false);
        searchFastAdapter.withMultiSelect(false);
        searchFastAdapter.withSelectOnLongClick(false);

        searchInput = rootView.findViewById(R.id.searchInput);

        searchInput.setOnClickListener(new LansatorClickListener(ExploreFragment.this));
        searchInput.setOnClearListener(new ClearTextListener(ExploreFragment.this));
        searchInput.setOnFocusChangeListener(new SearchFocusListener(ExploreFragment.this));
        searchInput.addTextChangedListener(new SearchTextWatcher(ExploreFragment.this));

        searchTutorialView = rootView.findViewById(R.id.searchTutorial);

        searchTutorialView.setOnClickListener(new HostClickListener(ExploreFragment.this));

        carouselView = headerView.findViewById(R.id.carousel);
        carouselPager = headerView.findViewById(R.id.content_fragment);
        // Records the touch time and returns false, so the ViewPager still handles the swipe while
        // auto-scroll pauses.
        carouselPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                lastTouchTime = System.currentTimeMillis();
                return false;
            }
        });


        searchFastAdapter.withOnClickListener(new ItemClickListener(ExploreFragment.this));
        searchFastAdapter.withEventHook(FriendListItem2.createClickHandler());
        searchList = rootView.findViewById(R.id.searchRecyclerView);
        searchList.setLayoutManager(new LinearLayoutManager(getActivity()));
        searchAdapter.wrap(searchFastAdapter);
        searchList.setAdapter(searchAdapter);


        // Tab index 0 is users and tab index 1 is hashtags. showSearchUi relies on that order when
        // it selects index 1 in hashtag mode.
        searchTabs = rootView.findViewById(R.id.tabanim_tabs);
        TabLayout.Tab usersTab = searchTabs.newTab();
        usersTab.setText(getString(R.string.m_USERS));
        usersTab.setContentDescription(R.string.m_USERS);
        searchTabs.addTab(usersTab);
        TabLayout.Tab hashtagsTab = searchTabs.newTab();
        hashtagsTab.setText(getString(R.string.m_HASHTAGS));
        hashtagsTab.setContentDescription(R.string.m_HASHTAGS);
        searchTabs.addTab(hashtagsTab);
        searchTabs.addOnTabSelectedListener(new TabSwitchListener(ExploreFragment.this));
        // Sets the hint once the input exists so it matches the starting hashtagMode.
        updateSearchHint();
        backButton = rootView.findViewById(R.id.backBtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchFromBack(ExploreFragment.this);

            }
        });


        swipeRefresh = rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);

        int accentColor = ViewUtils.resolveThemeColor(getActivity(), R.attr.colorAccent);
        int progressColor = ViewUtils.resolveThemeColor(getActivity(), R.attr.lansator_tab_progress);

        swipeRefresh.setColorSchemeColors(accentColor, progressColor, accentColor, progressColor);
        TextView nearbyText = headerView.findViewById(R.id.nearby);
        nearbyText.setText(getString(R.string.m_NEARBY).toLowerCase());
        nearbyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the nearby screen right away only when requestPermission returns true.
                // Otherwise onRequestPermissionsResult calls requestNearbyLocation once fine
                // location is granted.
                if (permissionHelper.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, true, false)) {
                    requestNearbyLocation();
                }
            }
        });

        TextView recentText = headerView.findViewById(R.id.recent);
        recentText.setText(getString(R.string.m_TRENDING).toLowerCase());
        recentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the category with the fixed id "recent" and the trending title. The
                // popular link below does the same with "popular".
                presenter.openCategory("recent", getString(R.string.m_TRENDING), null, null, false, null, false, true);
            }
        });

        TextView popularText = headerView.findViewById(R.id.popular);
        popularText.setText(getString(R.string.m_POPULAR).toLowerCase());
        popularText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.openCategory("popular", getString(R.string.m_POPULAR), null, null, false, null, false, true);
            }
        });

        // The carousel must be set up before hideSearchUi, because hideSearchUi makes carouselView
        // visible. hideSearchUi does nothing if the tabs start as GONE in the layout.
        setupCarousel();

        hideSearchUi();

        return rootView;
    }

    /**
     * Builds the hint from the search string plus the users or hashtags string, separated by a
     * space, and adds 8 dp of padding around the input's compound drawable.
     */
    public final void updateSearchHint() {
        searchInput.setCompoundDrawablePadding(ViewUtils.dpToPx(8f));
        if (hashtagMode) {
            searchInput.setHint(getString(R.string.m_SEARCH) + " " + getString(R.string.m_HASHTAGS));
        } else {
            searchInput.setHint(getString(R.string.m_SEARCH) + " " + getString(R.string.m_USERS));
        }
    }


    /**
     * Static wrapper around search.
     */
    public static void searchText(final ExploreFragment exploreFragment, final String searchText) {
        exploreFragment.search(searchText);
    }

    /**
     * URL-encodes the query as UTF-8 form data, so "a b#" becomes "a+b%23", and the encoded text
     * is also what gets logged. UTF-8 is a standard charset, so the catch is not expected to run;
     * if it did, the text would stay unencoded. Hashtag mode sends a GET with only the query. User
     * mode adds the access token, a key from ApiCrypto, and offset 0. Responses and errors go to
     * the listener objects built here.
     */
    public final void search(String searchText) {
        try {
            searchText = URLEncoder.encode(searchText, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        if (hashtagMode) {
            //hashtag search
            String url = "https://www.service.example/api/1.4/data/trending/search?query=" + searchText;

            JsonRequest jsObjRequest = new JsonRequest(com.android.volley.Request.Method.GET, url, null,
                    new TagsResponseListener(ExploreFragment.this), new HashTagErrorListener(ExploreFragment.this));

            AppController.instance.addToRequestQueue(jsObjRequest);
            // Each call replaces this reference with the newest request, which is queued on
            // AppController's request queue.
            currentRequest = jsObjRequest;
        } else {
            UserSearchResponseListener onCompleteHandler = new UserSearchResponseListener(ExploreFragment.this);
            SearchUserErrorListener errorHandler = new SearchUserErrorListener(ExploreFragment.this);

            String url = new StringBuilder("https://www.service.example/api/1.5/user/search?access_token=")
                    .append(AppController.getAccessToken())
                    .append("&key=")
                    .append(ApiCrypto.buildSignedQuery(null))
                    .append("&offset=0&query=")
                    .append(searchText)
                    .toString();

            JsonRequest jsObjRequest = new JsonRequest(com.android.volley.Request.Method.GET, url, null, onCompleteHandler, errorHandler);

            AppController.instance.addToRequestQueue(jsObjRequest);
            currentRequest = jsObjRequest;
        }
        AppLog.logDebug("AppEvent", AnalyticsEvent.FY_SEARCH_BAR.value + " type " + (hashtagMode ? "hashtag" : "user") + " text " + searchText);
    }


    @Override
    public void onPause() {
        // Detaching the adapter stops the pager from showing carousel pages while paused. onResume
        // builds a new one through setupCarousel.
        carouselPager.setAdapter(null);
        hideSearchUi();
        // Stops the carousel loop that onResume started. It does not cancel a retry, because
        // retries are posted on rootView, not on this handler.
        handler.removeCallbacksAndMessages(null);
        LansatorLocationBackgroundService.stopTracking(getActivity());
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        // The carousel adapter is rebuilt here because onPause detached it.
        setupCarousel();
        // When cached models exist, the adapters are refilled from them without a network call.
        if (exploreEntries != null && hashtagEntries != null && carouselView != null) {
            exploreAdapter.setModel(exploreEntries);
            hashtagAdapter.setModel(hashtagEntries);
            carouselPager.setAdapter(carouselAdapter);
        } else {
            // A response held on the hosting TabActivity is parsed once and then cleared, so it is
            // never applied twice. fetchExplore still runs afterwards to refresh it.
            if (((TabActivity) getActivity()).pendingObject != null) {
                try {
                    parseResponse(((TabActivity) getActivity()).pendingObject);
                } catch (JSONException e) {
                    AppLog.logError(TAG, "JSONException " + e);
                }

                ((TabActivity) getActivity()).pendingObject = null;
            }

            // If a fetch is already in flight, the static fetching flag makes this return at once.
            fetchExplore();
        }

        RowOptions.Callback callback = this.callback;
        if (callback != null) {
            RowOptions options = new RowOptions();
            options.title = getResources().getString(R.string.m_MENU_EXPLORE);
            // Tapping the title scrolls to the top, but only when the list is scrolled away from
            // offset 0.
            options.onTitleClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (exploreList != null && exploreList.computeVerticalScrollOffset() > 0) {
                        exploreList.smoothScrollToPosition(0);
                    }
                }
            };
            options.showDivider = false;
            options.setShowFindFriends(true);
            options.reset();
            callback.onOptionsChanged(options);
        }

        // Clearing first means the carousel loop never runs twice. The first step comes 4 s after
        // resume.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(autoScrollRunnable, 4000);

    }

    /**
     * Does nothing unless the activity is present and the fragment is added and not being removed.
     * The refresh spinner stops before the success check, and a "success" of 0 or less changes
     * nothing else. Adapters are cleared only after the entry loop. A JSONException in that loop,
     * for example a missing "g", "t" or "i", therefore leaves the previous lists on screen. A
     * failure later, in the carousel part, comes after the lists are already updated.
     */
    public final void parseResponse(JSONObject response) throws JSONException {
        // only while the fragment is still attached to its activity
        if (getActivity() != null && isAdded() && !isRemoving()) {
            SwipeRefreshLayout swipeRefresh = this.swipeRefresh;
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
            if (response.getInt("success") > 0) {
                List<ChannelItem> galleries = new ArrayList<>();
                List<ChannelItem> hashtags = new ArrayList<>();
                JSONArray entries = response.getJSONArray("entries");
                int length = entries.length();
                if (length > 0) {
                    for (int index = 0; index < length; index++) {
                        JSONObject entry = (JSONObject) entries.get(index);
                        ChannelItem channel = new ChannelItem();
                        // optInt returns 0 when the key is missing, so both counts default to 0.
                        channel.lansatorCount = entry.optInt("d");
                        channel.galleryCount = entry.optInt("f");
                        channel.thumbUrl = entry.getString("g");
                        channel.title = entry.getString("t");
                        channel.uid = entry.getString("i");
                        JSONObject owner = null;
                        // The nested "fy" object is optional. It may hold a subtitle, Base64
                        // thumbnail bytes and a user object. A user is attached only when "z"
                        // exists, and its "e" and "f" values are required.
                        if (entry.has("fy")) {
                            JSONObject preview = entry.getJSONObject("fy");
                            if (preview.has("a")) {
                                channel.subtitle = preview.getString("a");
                            }
                            if (preview.has("[")) {
                                channel.kind = new LansatorRecord.Thumbnail(Base64.decode(preview.getString("["), Base64.DEFAULT));
                            }
                            JSONObject userObject;
                            if (preview.has("z")) {
                                userObject = preview.getJSONObject("z");
                            } else {
                                userObject = null;
                            }
                            FeedUserItem user = new FeedUserItem();
                            if (userObject != null) {
                                user.userName = userObject.getString("e");
                                user.displayName = userObject.getString("f");
                                if (userObject.has("g")) {
                                    user.thumb = userObject.getString("g");
                                }
                                if (userObject.has("h")) {
                                    user.verified = userObject.getInt("h") > 0;
                                }
                                channel.user = user;
                            }
                        }
                        if (entry.has("o")) {
                            owner = entry.getJSONObject("o");
                        }
                        if (owner != null && owner.has("e")) {
                            channel.description = owner.getString("e");
                        }
                        // "s" above 0 marks the channel as featured. "j" above 0 marks it as a
                        // gallery and sends it to galleries. Otherwise it goes to hashtags. An
                        // entry with "j":1 is a gallery, while "j":0 or no "j" makes it a hashtag.
                        if (entry.has("s") && entry.getInt("s") > 0) {
                            channel.featured = true;
                        }
                        if (entry.has("j") && entry.getInt("j") > 0) {
                            channel.gallery = true;
                            galleries.add(channel);
                        } else {
                            hashtags.add(channel);
                        }
                    }
                }
                // With offset 0 this is a full replace: the carousel list and both models are
                // emptied before the new data is added.
                if (pageOffset == 0) {
                    carouselItems.clear();
                    exploreAdapter.clearModel();
                    hashtagAdapter.clearModel();
                }
                // Galleries are reversed before adding, so server order A, B, C shows as C, B, A.
                // Hashtags keep the server order.
                Collections.reverse(galleries);
                exploreAdapter.addModel(galleries);
                hashtagAdapter.addModel(hashtags);
                // Caches what the adapters now hold so onResume can restore it without fetching.
                exploreEntries = exploreAdapter.getModels();
                hashtagEntries = hashtagAdapter.getModels();
                if (getActivity() != null && isAdded() && !isRemoving() && hashtagHeaderAdapter != null) {
                    ItemAdapter hashtagItems = hashtagAdapter;
                    if (hashtagItems != null) {
                        // hashtagHeaderAdapter holds the divider at index 0 and the placeholder at
                        // index 1. The placeholder is added only when there are no hashtags and it
                        // is missing, so refreshing twice with no hashtags does not add a second
                        // one. It is removed once hashtags exist.
                        boolean noHashtags = hashtagItems.getAdapterItemCount() == 0;
                        boolean hasEmptyItem = hashtagHeaderAdapter.getAdapterItemCount() > 1;
                        if (noHashtags && !hasEmptyItem) {
                            // show a placeholder below the hashtag header
                            EmptyExploreItem emptyItem = new EmptyExploreItem();
                            emptyItem.text = getString(R.string.m_EXPLORE_EMPTY_HASHTAGS);
                            hashtagHeaderAdapter.add(emptyItem);
                        } else if (!noHashtags && hasEmptyItem) {
                            hashtagHeaderAdapter.remove(1);
                        }
                    }
                }
                // "carousel" is required, and getJSONArray throws if it is missing. The type is
                // set only when "v" and "d" are both present. Types 0, 3, 5 and 7 run Gson on the
                // text of "d" to build a model. Types 1, 2 and 4 take one string from "d". Other
                // values of "v" map to DEFAULT.
                JSONArray carousel = response.getJSONArray("carousel");
                for (int index = 0; index < carousel.length(); index++) {
                    JSONObject entry = (JSONObject) carousel.get(index);
                    if (entry != null) {
                        CarouselEntry carouselEntry = new CarouselEntry();
                        if (entry.has("g")) {
                            carouselEntry.thumb = entry.getString("g");
                        }
                        if (entry.has("t")) {
                            carouselEntry.title = entry.getString("t");
                        }
                        if (entry.has("i")) {
                            carouselEntry.uid = entry.getString("i");
                        }
                        if (entry.has("c")) {
                            carouselEntry.desc = entry.getString("c");
                        }
                        if (entry.has("v")) {
                            int type = entry.getInt("v");
                            if (entry.has("d")) {
                                JSONObject data = entry.getJSONObject("d");
                                switch (type) {
                                    case 0:
                                        carouselEntry.type = CarouselEntry.CarouselType.CarouselLansator;
                                        carouselEntry.target = new Gson().fromJson(entry.getString("d"), AddressPayload.class);
                                        break;
                                    case 1:
                                        carouselEntry.type = CarouselEntry.CarouselType.CarouselUser;
                                        if (data.has("e")) {
                                            carouselEntry.target = data.getString("e");
                                        }
                                        break;
                                    case 2:
                                        carouselEntry.type = CarouselEntry.CarouselType.CarouselTag;
                                        if (data.has("a")) {
                                            carouselEntry.target = data.getString("a");
                                        }
                                        break;
                                    case 3:
                                        carouselEntry.type = CarouselEntry.CarouselType.CarouselCategory;
                                        carouselEntry.target = new Gson().fromJson(entry.getString("d"), UserCategory.class);
                                        break;
                                    case 4:
                                        carouselEntry.type = CarouselEntry.CarouselType.CarouselWeb;
                                        if (data.has("a")) {
                                            carouselEntry.target = data.getString("a");
                                        }
                                        break;
                                    case 5:
                                        carouselEntry.type = CarouselEntry.CarouselType.CarouselLocation;
                                        carouselEntry.target = new Gson().fromJson(entry.getString("d"), Location2.class);
                                        break;
                                    case 6:
                                        carouselEntry.type = CarouselEntry.CarouselType.CarouselTutorial;
                                        break;
                                    case 7:
                                        carouselEntry.type = CarouselEntry.CarouselType.CarouselYoutube;
                                        carouselEntry.target = new Gson().fromJson(entry.getString("d"), NamedValue.class);
                                        break;
                                    default:
                                        carouselEntry.type = CarouselEntry.CarouselType.DEFAULT;
                                        break;
                                }
                            }
                        }
                        // Entries typed DEFAULT or CarouselLocation are dropped, so type 5 is
                        // parsed but never shown.
                        CarouselEntry.CarouselType entryType = carouselEntry.type;
                        if (entryType != CarouselEntry.CarouselType.CarouselLocation && entryType != CarouselEntry.CarouselType.DEFAULT) {
                            carouselItems.add(carouselEntry);
                        }
                    }
                }
                // Reverses the carousel list in place. After a full replace, server order X, Y, Z
                // shows as Z, Y, X.
                Collections.reverse(carouselItems);
                // The pager adapter shares carouselItems, so notifying it is enough to show the
                // new entries.
                PagerAdapter pagerAdapter = carouselAdapter;
                if (pagerAdapter != null) {
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        }
    }



    /**
     * Static wrapper that retryRunnable and the issues banner's click use to start a new fetch.
     */
    public static void retryFetch(final ExploreFragment exploreFragment) {
        exploreFragment.fetchExplore();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the permission helper created in onCreate. closeQuietly receives it even when it
        // is null.
        PermissionManager.closeQuietly(permissionHelper);
    }

    public static void autoScrollCarousel(final ExploreFragment exploreFragment) {
        exploreFragment.scrollCarousel();
    }

    /**
     * Sets the shared static flag and returns the value it was given.
     */
    public static boolean setFetching(boolean value) {
        fetching = value;
        return value;
    }

    /**
     * Builds a fresh pager adapter on the child fragment manager over the shared carouselItems. It
     * then styles the indicator from theme attributes and binds it to the pager. headerView and
     * carouselPager must already be inflated, which holds for both callers, onCreateView and
     * onResume.
     */
    public final void setupCarousel() {
        carouselAdapter = new ItemListSection(getChildFragmentManager(), carouselItems);
        carouselPager.setAdapter(carouselAdapter);
        CirclePageIndicator mIndicator = headerView.findViewById(R.id.circles);

        mIndicator.setPageColor(ViewUtils.resolveThemeColor(getActivity(), R.attr.lansator_pager_indicator_inactive));
        mIndicator.setFillColor(ViewUtils.resolveThemeColor(getActivity(), R.attr.lansator_pager_indicator));
        mIndicator.setStrokeWidth(0.0f);
        mIndicator.setViewPager(carouselPager);
    }

    /**
     * Sends nothing while the static fetching flag is set. On success the flag clears, the issues
     * banner hides, and non-null data is parsed, which also stops the spinner. On error the flag
     * clears, the spinner stops, the banner shows, and a retry is posted.
     */
    public final void fetchExplore() {
        if (fetching) {
            return;
        }
        setFetching(true);

        AppUtils.fetchExplore(new com.android.volley.Response.Listener() {
            @Override
            public void onResponse(Object response) {
                JSONObject data = (JSONObject) response;
                hideIssues();
                setFetching(false);
                if (data != null) {
                    try {
                        parseResponse(data);
                    } catch (JSONException e) {
                        AppLog.logError(TAG, "JSONException " + e);
                    }
                }

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                setFetching(false);
                swipeRefresh.setRefreshing(false);
                showIssues();
                // On failure the refresh spinner stops, the issues banner shows and a fetch is
                // retried after 3 s. This is posted on rootView, not on handler, so
                // removeCallbacksAndMessages(null) does not cancel it.
                rootView.postDelayed(retryRunnable, 3000);
            }
        });


    }

    /**
     * Looks up the issues view on every call and hides it if present. A NullPointerException is
     * swallowed.
     */
    public void hideIssues() {
        try {
            if (this.rootView != null && this.rootView.findViewById(R.id.issues) != null) {
                this.rootView.findViewById(R.id.issues).setVisibility(View.GONE);
            }
        } catch (NullPointerException npx) {

        }
    }

    /**
     * Shows the issues view and makes a tap on it start a new fetch through retryFetch.
     */
    public void showIssues() {
        try {
            if (this.rootView != null && this.rootView.findViewById(R.id.issues) != null) {
                View v = this.rootView.findViewById(R.id.issues);
                v.setVisibility(View.VISIBLE);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retryFetch(ExploreFragment.this);
                    }
                });
            }
        } catch (NullPointerException npx) {

        }
    }

    /**
     * Steps the pager forward one page and wraps from the last page to the first. With 3 pages it
     * goes 0, 1, 2, 0. It skips the step while less than 4000 ms have passed since the last touch,
     * or when the pager or its adapter is null.
     */
    public final void scrollCarousel() {
        //Not for aouple of secs after pressing or moving the  carousel.
        long currentTime = System.currentTimeMillis();
        if (lastTouchTime + 4000 > currentTime) {
            return;
        }

        if (carouselPager == null || carouselAdapter == null) {
            return;
        }

        if (carouselPager.getCurrentItem() == carouselAdapter.getCount() - 1) {
            carouselPager.setCurrentItem(0, true);
        } else {
            carouselPager.setCurrentItem(carouselPager.getCurrentItem() + 1, true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Forwards the result to the helper. Then, whatever the request code, it opens nearby
        // whenever fine location is now held.
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (permissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestNearbyLocation();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The helper is created here so it exists before onCreateView's nearby link can use it.
        // onDestroy closes it.
        permissionHelper = new PermissionManager(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh refetches. If a fetch is already running, this call is ignored and the
        // spinner stops when that fetch ends.
        fetchExplore();
    }

    /**
     * Returns true after closing the search overlay when the tabs are showing. Otherwise it
     * returns false and changes nothing.
     */
    @Override
    public boolean isEnabled() {
        if (searchTabs.getVisibility() != View.GONE) {
            hideSearchUi();
            return true;
        }
        return false;
    }
}
