/*
 * Drives a user profile screen on top of the shared feed fragment. init builds the gallery
 * recycler, the local grid and the followers list, then requests the user details and the
 * galleries over Volley. Detail responses fill the header (counts, badge, follow button,
 * description) once lazyInflateProfile finds the header views, and gallery responses pick the
 * initial feed type. feed.feedType is the shared state that tab clicks, follower labels and
 * responses set before calling changeUIBasedOnFeedType, which switches which list, grid or
 * recycler is visible. Follower pages load by offset as the followers list scrolls to its end.
 */
package com.beltevik.lansator;

import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import androidx.fragment.app.FragmentManager;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.components.CirclePageIndicator;
import com.beltevik.lansator.feed.CustomGridView;
import com.beltevik.lansator.feed.FeedUserItem;
import com.beltevik.lansator.feed.ListView;
import com.beltevik.lansator.feed.RestApi;
import com.beltevik.lansator.helpers.HashTags;
import com.beltevik.lansator.helpers.ImageHelper;
import com.beltevik.lansator.helpers.UIHelper;
import com.beltevik.lansator.item.CollectionItem;
import com.beltevik.lansator.user.UserAdapter;
import com.beltevik.lansator.util.spannable.CustomTypefaceSpan;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.adapters.GenericItemAdapter;
import com.mikepenz.fastadapter.utils.Function;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile variant of the feed fragment. Most fields below are mutable view state that is shared
 * between the Volley callbacks, the click listeners and changeUIBasedOnFeedType, all of which run
 * on the main thread.
 */
public class ProfileFragment extends FeedFragment {

    static final String TAG = ProfileFragment.class.getSimpleName();
    private static final boolean VERBOSE = false;
    /**
     * Page size passed to getUserSubscription for every followers or following request.
     */
    private static final int followersLimit = 16;
    /**
     * Latest follower page request. fetchFollowers cancels it, if it is still pending, before it
     * starts the next one.
     */
    private Request currentRequest;
    /**
     * Backing list shared with followersListAdapter. parseJsonFollowers appends to it and
     * clearAllFollowers empties it, and each of them notifies the adapter afterwards.
     */
    ArrayList<FeedUserItem> followerItems;
    private FollowersListAdapter followersListAdapter;
    private ListView followersListView;
    /**
     * Holds GalleryItem models and turns each one into a CollectionItem row through the function
     * set in init.
     */
    protected GenericItemAdapter<GalleryItem, CollectionItem> galleryAdapter;
    private Animation guideAnimation;
    protected RecyclerView recyclerView;
    boolean isBlocked = false;
    /**
     * Set from the details response when the profile user follows the viewer. setActionBar reads
     * it to decide whether to show the heart button.
     */
    private boolean isFollower = false;
    boolean isPrivileged = false;
    /**
     * The viewer's follow state for this profile. The follow button flips it before doFollow sends
     * the request, and doFollow's success callback copies it into the cached user.
     */
    boolean amFollowing = false;
    boolean hasCategories = false;
    public CustomGridView gridView_ = null;
    /**
     * Shared-post count from the last details response. updateSharedEntries writes it into the
     * shared tab.
     */
    public int sharedEntries = 0;
    /**
     * Follower paging state. isLoadingFollowers blocks scroll-triggered loads while a page is in
     * flight, and reachedBottomFollowers stops them for good.
     */
    boolean isLoadingFollowers = false;
    boolean reachedBottomFollowers = false;
    /**
     * Remembers whether the followers list shows followers (true) or followed users (false), so
     * that the scroll listener keeps loading the same list.
     */
    boolean isFollowersIfNotFollowing = false;
    /**
     * Number of follower entries received so far, used as the offset of the next page.
     * setFollowersFollowing resets it to 0.
     */
    int followersOffset = 0;
    /**
     * Header counts as shown. They are reset from each details response and adjusted by one on
     * each follow toggle, without a refetch.
     */
    int cachedFollowers = 0;
    private int cachedFollowing = 0;
    /**
     * Last details response. It is also stored when parseJsonUserDetails cannot render yet.
     */
    JSONObject userDetailsJSON = null;
    /**
     * True once lazyInflateProfile has wired the header. It keeps that setup from running twice.
     */
    private boolean lazyInflateProfileDone = false;
    /**
     * Guard so that only one gallery request is queued at a time. It is set just before queueing
     * and cleared in both callbacks.
     */
    boolean isFetchingGalleries = false;
    /**
     * Runnable wrappers around the detail and gallery fetches, for code that takes a Runnable.
     */
    Runnable getUserDetails = new Runnable() {

        @Override
        public void run() {
            getUserDetails();
        }
    };
    Runnable fetchCategories = new Runnable() {

        @Override
        public void run() {
            fetchCategories();
        }
    };

    @Override
    public void feedStart(View destination) {
        DLog.d(TAG, "feedStart()");
        super.feedStart(destination);
    }

    /**
     * Shows the first pending tap guide on the own profile.
     */
    final void checkForTips() {
        if (!isOwnProfile) {
            return;
        }

        if (feed.feedType != FeedType.Local &&
                AppController.getInstance().getTapLocalGuideFromPreferences()) {
            showLocalGuide();
        } else if (feed.feedType != FeedType.OwnPosts &&
                AppController.getInstance().getTapSharedGuideFromPreferences()) {
            showSharedGuide();
        } else if (feed.feedType != FeedType.Galleries &&
                AppController.getInstance().getTapGalleriesGuideFromPreferences()) {
            showGalleriesGuide();
        }
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the base init runs. The profile-only setup below checks it.
        isProfile = true;
        // Inflate the layout for this fragment
        View rootView = super.init(inflater, container, savedInstanceState);

        // Setup the grid
        gridView_ = (CustomGridView) rootView.findViewById(R.id.user_gallery_grid);
        ViewCompat.setNestedScrollingEnabled(gridView_, true);

        // Update the UI accordingly
        if (isProfile) {
            // The header pager is built before any details arrive, so the cards exist when the
            // response fills in the rest of the header.
            prepareProfileAdapter();
            hideActionBarSpaces();

            // getUserDetails may render a cached response right away. Both calls then queue
            // network requests whose responses arrive later.
            getUserDetails();

            // populate the gallery list
            fetchCategories();

            // On the own profile, one of two report stubs is inflated depending on the build
            // check, and on other profiles the main action bar stub is inflated. The null checks
            // matter because a ViewStub removes itself from the hierarchy once inflated, so a
            // later init finds no stub.
            if (isOwnProfile) {
                ViewStub stub;
                if (AppController.getInstance().hasHuaweiLegacySDK() || IOHelper.isMiniSocial()) {
                    stub = (ViewStub) rootView.findViewById(R.id.stub_profile_report_lite);
                } else {
                    stub = (ViewStub) rootView.findViewById(R.id.stub_profile_report);
                }
                if (stub != null) {
                    stub.inflate();
                }
            } else {
                ViewStub stub = (ViewStub) rootView.findViewById(R.id.stub_action_bar_main);
                if (stub != null) {
                    stub.inflate();
                }
            }
        }

        // The grid starts hidden. changeUIBasedOnFeedType makes it visible only for the Local feed
        // type.
        gridView_.setVisibility(View.GONE);
        followersListView = (ListView) rootView.findViewById(R.id.followers_list_view);
        ViewCompat.setNestedScrollingEnabled(followersListView, true);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.list_gallery);
        // Galleries are laid out two per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        FastAdapter fastAdapter = new FastAdapter<>();
        galleryAdapter = new GenericItemAdapter<>(new Function<GalleryItem, CollectionItem>() {
            @Override
            public CollectionItem apply(GalleryItem galleryItem) {
                return new CollectionItem(galleryItem);
            }
        });
        // wrap puts the item adapter inside the FastAdapter that the recycler uses. Click and
        // long-click handlers are then attached to that FastAdapter.
        recyclerView.setAdapter(galleryAdapter.wrap(fastAdapter));
        galleryAdapter.getFastAdapter()
                .withOnClickListener(CollectionItem.getClickListener((TabActivity) getActivity(), null, false));
        galleryAdapter.getFastAdapter().withOnLongClickListener(
                CollectionItem.getLongClickListener((TabActivity) getActivity(), null, false));

        gridView_ = (CustomGridView) rootView.findViewById(R.id.user_gallery_grid);
        ViewCompat.setNestedScrollingEnabled(gridView_, true);

        // The followers list and its adapter share this list instance. parseJsonFollowers adds to
        // the list and then calls notifyDataSetChanged.
        followerItems = new ArrayList<>();
        // Followers list
        followersListAdapter = new FollowersListAdapter(getActivity(), followerItems);

        followersListView.setAdapter(followersListAdapter);

        // Tried once more at the end of init. If the header views are still missing it returns
        // false, and parseJsonUserDetails retries it before rendering.
        lazyInflateProfile();
        return rootView;
    }

    /**
     * Sets up the profile header views once they are available.
     */
    final boolean lazyInflateProfile() {
        // Returns true at once if setup has already run, so every later caller gets a cheap
        // readiness check.
        if (lazyInflateProfileDone) {
            return true;
        }

        // Returns false without setting the flag while feedView or the follow button is missing. A
        // later call can then still run the full setup once.
        if (feedView == null) {
            return false;
        }

        Button followButton = (Button) feedView.findViewById(R.id.common_toolbar_follow_button);
        if (followButton == null) {
            return false;
        }

        // We are ready.
        lazyInflateProfileDone = true;

        // Own profile: the local tab opens the nearby collection, the galleries tab opens the
        // galleries for query, and the shared tab toggles the viewer's posts. Other profiles get
        // only the galleries and shared listeners.
        if (isOwnProfile) {
            checkForTips();

            // No follow button on the own profile
            followButton.setVisibility(View.GONE);

            // Click Handling
            View.OnClickListener localListener = new View.OnClickListener() {
                public void onClick(View v) {
                    changeLocalNearby(new NearMeViewCollection());
                }
            };

            TextView local = (TextView) feedView.findViewById(R.id.profile_tab_local);
            TextView shared2 = (TextView) feedView.findViewById(R.id.profile_tab_shared);
            TextView galleries = (TextView) feedView.findViewById(R.id.profile_tab_gallery);

            local.setOnClickListener(localListener);
            galleries.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    changeProfileGalleries(query);
                }
            });

            shared2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleSsharedViewMyPosts();
                }
            });
        } else {
            TextView shared2 = (TextView) feedView.findViewById(R.id.profile_tab_shared);
            TextView galleries = (TextView) feedView.findViewById(R.id.profile_tab_gallery);
            galleries.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    changeProfileGalleries(query);
                }
            });
            shared2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleSharedViewPosts();
                }
            });
        }

        ImageView picThumb = (ImageView) feedView.findViewById(R.id.common_toolbar_profile_thumb);

        // The current user's record is marked as fetched as soon as the own header is set up.
        if (isOwnProfile) {
            Me me = AppController.getMe();
            me.setProfileFetched(true);

            if (me.getUsername().equals(profileUsername)) {
            }
        }

        // If the user is already in the in-memory cache, the thumbnail is shown before the details
        // arrive. parseJsonUserDetails loads the thumbnail again from the response.
        FeedUserItem feedUserItem = AppController.getCachedUsers().getUser(profileUsername);
        if (feedUserItem != null) {
            ImageHelper.loadCircleImage(this, feedUserItem.getThumb(), picThumb);
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        DLog.d(TAG, "onCreateView()");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    void getUserDetails() {
        // Cache then network. A Volley cache entry for the same URL is decoded as UTF-8 JSON and
        // rendered at once. A fresh GET is queued in every case, and its response renders the
        // header again. Decode or parse failures of the cached copy are logged, and the network
        // request still goes out.
        String url = getURL_DETAILS();

        Cache cache = AppController.getInstance().getRequestQueue().getCache();
        Cache.Entry entry = cache.get(url);
        if (entry != null) {
            try {
                String data = new String(entry.data, "UTF-8");
                try {
                    parseJsonUserDetails(new JSONObject(data));
                } catch (JSONException e) {
                    DLog.printErrorWithStackTrace(e);
                }
            } catch (UnsupportedEncodingException e) {
                DLog.printErrorWithStackTrace(e);
            }
        }

        // Refresh even if cached content..
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // The response is stored before parsing. parseJsonUserDetails also stores it when
                // it has to defer rendering.
                userDetailsJSON = response;
                parseJsonUserDetails(response);
            }
        }, new Response.ErrorListener() {

            // Errors are ignored here, so the header keeps whatever the cached entry rendered, if
            // anything.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    private String getURL_DETAILS() {
        // Builds the profile URL from query. The value is URL-encoded, so "a b" becomes "a+b", and
        // falls back to the raw text if UTF-8 is unsupported. With a null query the user parameter
        // stays empty and an error is logged. The access token is always appended last.
        Me me = AppController.getMe();
        String url = "https://www.fyu.se/api/1.5/user/profile?user=";
        try {
            if (query != null) {
                url = "https://www.fyu.se/api/1.5/user/profile?user=" + URLEncoder
                        .encode(query, "UTF-8");
            } else {
                DLog.e(TAG, "attempt to query with a null query");
            }
        } catch (UnsupportedEncodingException e) {
            url = "https://www.fyu.se/api/1.5/user/profile?user=" + query;
        }

        url = url + "&access_token=" + me.getToken();
        return url;
    }

    /**
     * Fill in the users metadata
     *
     * @param response The server response to a user detail request
     */
    final void parseJsonUserDetails(JSONObject response) {
        // Rendering needs an attached fragment, an activity and header views. Calling
        // lazyInflateProfile here also completes the header setup if the views have appeared since
        // init. Otherwise the response is only stored and nothing is drawn.
        if (!isAdded() || (getActivity() == null) || !lazyInflateProfile()) {
            userDetailsJSON = response;
            return;
        }

        CachedUsers cachedUsers = AppController.getCachedUsers();
        try {
            String displayName = "";
            // Every field is optional. A missing key leaves its default of "" or 0, so for example
            // a missing view count hides the view counter below.
            if (response.has("f")) {
                displayName = response.getString("f");
            }

            // The action bar title is set from query, not from the display name, and only while
            // the fragment is in the foreground.
            if (!isInBackground()) {
                TabActivity tabActivity = ((TabActivity) getActivity());
                tabActivity.setActionBarTitle(query);
            }

            // Enable name field if they differ
            TextView displayNameText = (TextView) feedView.findViewById(R.id.common_toolbar_info_display_name);
            // The display name is shown only when it is non-empty and differs from query. For
            // example, query "anna" with the name "anna" leaves the field INVISIBLE, which keeps
            // its layout space.
            if (!displayName.isEmpty() && !displayName.equals(query)) {
                displayNameText.setVisibility(View.VISIBLE);
                displayNameText.setText(displayName);
            } else {
                displayNameText.setVisibility(View.INVISIBLE);
            }

            String description = "";
            if (response.has("o")) {
                description = response.getString("o");
            }

            long views = 0;
            if (response.has(":")) {
                views = response.getLong(":");
            }

            int followers = 0;
            if (response.has("c")) {
                followers = response.getInt("c");
            }
            // Overwrites any local follow adjustments with the server count each time a response
            // is rendered.
            cachedFollowers = followers;

            int following = 0;
            if (response.has("d")) {
                following = response.getInt("d");
            }

            // A negative following count is clamped to 0 before it is stored or shown.
            if (following < 0) {
                following = 0;
            }

            cachedFollowing = following;

            int shared = 0;
            if (response.has("u")) {
                shared = response.getInt("u");
            }

            TextView sharedTextView = (TextView) feedView.findViewById(R.id.profile_tab_shared);
            // Rewrites the shared tab as the count line plus the tab header (see updateTabCount).
            updateTabCount(sharedTextView, shared);

            // Blocked only when the key is present and its value is above 0.
            isBlocked = response.has("z") && response.getInt("z") > 0;

            sharedEntries = shared;
            int verified = 0;
            if (response.has("h")) {
                verified = response.getInt("h");
            }

            int followingYou = 0;
            if (response.has("k")) {
                followingYou = response.getInt("k");
            }

            // Privileged
            int privileged = 0;
            if (response.has("m")) {
                privileged = response.getInt("m");
            }

            int youFollowing = 0;
            if (response.has("j")) {
                youFollowing = response.getInt("j");
            }

            String thumb = "";
            if (response.has("g")) {
                thumb = response.getString("g");
            }

            // Enable the verified badge
            View badge = feedView.findViewById(R.id.common_toolbar_profile_thumb_verified);
            boolean isVerified = false;
            // The badge click opens a dialog that receives the display name captured in a final
            // local, because an anonymous listener cannot use the non-final displayName.
            if (verified > 0) {
                badge.setVisibility(View.VISIBLE);
                isVerified = true;
                final String verifiedName = displayName;
                badge.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ErrorDialog dialog = new ErrorDialog(verifiedName);
                        dialog.show(getActivity().getSupportFragmentManager(), "fragment_verified");
                    }
                });
            } else {
                UIHelper.setVisibility(badge, View.GONE);
            }

            // A following profile marks isFollower. setActionBar is called here only when
            // privileged is 0. When privileged is above 0, the next block calls it instead, so it
            // runs once in either case.
            if (followingYou > 0) {
                isFollower = true;
                TextView followingYou2 = (TextView) feedView
                        .findViewById(R.id.common_toolbar_info_following_you);
                followingYou2.setVisibility(View.VISIBLE);

                if (privileged == 0) {
                    isPrivileged = false;
                    setActionBar();
                }
            }

            // isPrivileged is set before setActionBar redraws the buttons, because the heart icon
            // and its action depend on it.
            if (privileged > 0) {
                isPrivileged = true;
                setActionBar();
            }

            TextView viewCount = (TextView) feedView
                    .findViewById(R.id.common_toolbar_info_views);
            View viewCube = feedView
                    .findViewById(R.id.common_toolbar_info_views_cube);
            // The view count is formatted with locale grouping, for example 12345 becomes "12,345"
            // in an English locale. A count of 0 hides both the count and its icon.
            if (views > 0) {
                viewCount.setVisibility(View.VISIBLE);
                viewCube.setVisibility(View.VISIBLE);
                viewCount.setText(NumberFormat.getIntegerInstance().format(views));
            } else {
                viewCount.setVisibility(View.GONE);
                viewCube.setVisibility(View.GONE);
            }

            // Background
            ImageView bg = (ImageView) feedView
                    .findViewById(R.id.common_toolbar_background);
            bg.setBackgroundColor(
                    UIHelper.getThemeColor(getActivity(), android.R.attr.colorBackground));
            ImageView picThumb = (ImageView) feedView
                    .findViewById(R.id.common_toolbar_profile_thumb);

            TextView followersLabel = (TextView) feedView
                    .findViewById(R.id.common_toolbar_followers_label);
            TextView followingLabel = (TextView) feedView
                    .findViewById(R.id.common_toolbar_following_label);
            View moreButton = feedView
                    .findViewById(R.id.common_toolbar_picker_nuts);

            final TextView followersNumber = (TextView) feedView.findViewById(R.id.common_toolbar_followers_number);
            final TextView followingNumber = (TextView) feedView.findViewById(R.id.common_toolbar_following_number);
            // Rows in the followers list report follow changes here, and the header following
            // count moves by one in the same direction.
            FollowersListAdapter.FollowListener followListener = new FollowersListAdapter.FollowListener() {

                @Override
                public void onFollowChanged(boolean follow) {
                    // Keep the following count in sync with the list
                    cachedFollowing += follow ? 1 : -1;
                    followingNumber.setText(IOHelper.humanReadableNumbers(cachedFollowing));
                }
            };

            followersListAdapter.setListener(followListener);

            // The shared tab is rewritten again from sharedEntries, which was set from the same
            // response above.
            updateSharedEntries();

            PercentRelativeLayout verifiedOverlay = (PercentRelativeLayout) feedView
                    .findViewById(R.id.verified_overlay);

            // Own profile: the overlay is shown, the follow button is hidden, and the parsed
            // values are copied onto the current-user record. Other profiles: the follow button is
            // styled from youFollowing and gets a toggle listener.
            final AppCompatButton followButton = (AppCompatButton) feedView
                    .findViewById(R.id.common_toolbar_follow_button);

            // Set the profile detail accordingly
            if (isOwnProfile) {
                verifiedOverlay.setVisibility(View.VISIBLE);
                followButton.setVisibility(View.GONE);

                // Store the profile data on the current user
                AppController.getMe().setProfileFetched(true);
                AppController.getMe().setSharedFyuses(sharedEntries);
                AppController.getMe().setFollowers(followers);
                AppController.getMe().setFollowing(following);
                AppController.getMe().setDescription(description);
                AppController.getMe().setThumbUrl(thumb);
            } else {
                followButton.setVisibility(View.VISIBLE);

                if (youFollowing > 0) {
                    TextView btnF = (TextView) followButton;
                    btnF.setText(getString(R.string.following));
                    btnF.setTextColor(UIHelper
                            .getThemeColor(getActivity(), android.R.attr.textColorPrimary));
                    btnF.setBackgroundResource(R.drawable.btn_rect_white_followed);
                    amFollowing = true;
                } else {
                    TextView btnF = (TextView) followButton;
                    btnF.setText(getString(R.string.follow));
                    btnF.setTextColor(
                            ContextCompat.getColor(getActivity(), R.color.text_color_white));
                    btnF.setBackgroundResource(R.drawable.btn_rect_white);
                    amFollowing = false;
                }

                // The toggle is applied to the UI first: it flips amFollowing, restyles the button
                // and moves cachedFollowers by one. The follow request is sent only after that,
                // with the new state.
                followButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        amFollowing = !amFollowing;
                        if (amFollowing) {
                            followButton.setText(getString(R.string.following));
                            followButton.setTextColor(UIHelper
                                    .getThemeColor(getActivity(), android.R.attr.textColorPrimary));
                            followButton.setBackgroundResource(R.drawable.btn_rect_white_followed);
                            cachedFollowers += 1;
                        } else {
                            followButton.setText(getString(R.string.follow));
                            followButton.setTextColor(
                                    ContextCompat.getColor(getActivity(), R.color.text_color_white));
                            followButton.setBackgroundResource(R.drawable.btn_rect_white);
                            cachedFollowers -= 1;
                        }
                        followersNumber.setText(IOHelper.humanReadableNumbers(cachedFollowers));
                        doFollow(amFollowing);
                    }
                });
            }

            // Both numbers are written from the parsed values, which also replaces any count left
            // by earlier toggles.
            followingNumber.setText(IOHelper.humanReadableNumbers(following));
            followersNumber.setText(IOHelper.humanReadableNumbers(followers));

            // Show the switch if followers are more than 0
            if (followers > 0) {
                // The switch to the followers list is only wired up when the count is above 0. The
                // feed type must be set, and changeUIBasedOnFeedType must run, before
                // fetchFollowers. That run resets followersOffset to 0 and clears the list, so the
                // fetch starts from the first page.
                View.OnClickListener followersListener = new View.OnClickListener() {
                    public void onClick(View follower) {
                        feed.feedType = FeedType.Followers;
                        changeUIBasedOnFeedType();
                        fetchFollowers(true);
                    }
                };
                followersLabel.setOnClickListener(followersListener);
                if (isOwnProfile) {
                    followersLabel.setText(getResources().getString(R.string.followers));
                }

                followersNumber.setOnClickListener(followersListener);
            }

            // Show the switch if following are more than 0
            if (following > 0) {
                // Same order as the followers listener, but it fetches followed users (false)
                // instead.
                View.OnClickListener followingListener = new View.OnClickListener() {
                    public void onClick(View following) {
                        feed.feedType = FeedType.Following;
                        changeUIBasedOnFeedType();
                        fetchFollowers(false);
                    }
                };
                followingLabel.setOnClickListener(followingListener);
                followingNumber.setOnClickListener(followingListener);
            }

            // The more button is wired up only on other users' profiles.
            if (!isOwnProfile) {
                moreButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View nuts) {
                        ((TabActivity) getActivity()).pickerFollowingNuts();
                    }
                });
            }

            displayDescription(description);

            // The profile thumbnail is always reloaded from the response URL, replacing any cached
            // thumbnail shown earlier.
            ImageHelper.loadCircleImage(getActivity(), thumb, picThumb, 0);

            // A cached user is added only when none exists for this username. An existing entry is
            // not updated from this response.
            if (cachedUsers.getUser(profileUsername) == null) {
                FeedUserItem item = new FeedUserItem();
                item.setDisplayName(displayName);
                item.setThumb(thumb);
                item.setUserName(profileUsername);
                item.setVerified(isVerified);
                item.setFollowingYou(isFollower);
                item.setYouFollowing(amFollowing);
                cachedUsers.add(item);
            }
        } catch (JSONException e) {
            // A JSON error stops rendering at that point, so the header fields set before the
            // failing key stay as they are.
            DLog.printErrorWithStackTrace(e);
        }
    }

    /**
     * Shows the profile description, or a placeholder when there is none.
     */
    public void displayDescription(String description) {
        // Returns silently when either view is missing from the current layout.
        TextView desc = (TextView) feedView.findViewById(R.id.common_toolbar_description);
        View addDesc = feedView.findViewById(R.id.common_toolbar_add_description_button);
        if ((desc == null) || (addDesc == null)) {
            return;
        }
        HashTags hashTags = new HashTags();
        // An empty description, or one equal to the placeholder text, shows the placeholder in the
        // secondary color. Only the own profile then gets the button that opens the description
        // editor.
        if (TextUtils.isEmpty(description) ||
                description.equals(getString(R.string.no_description))) {
            desc.setText(getString(R.string.no_description));
            desc.setTextColor(
                    UIHelper.getThemeColor(getActivity(), android.R.attr.textColorSecondary));
            if (isOwnProfile) {
                addDesc.setVisibility(View.VISIBLE);
                // Set the listener
                addDesc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((TabActivity) getActivity()).goDescription();
                    }
                });
            } else {
                addDesc.setVisibility(View.GONE);
            }
        } else {
            desc.setText(description);
            desc.setTextColor(
                    UIHelper.getThemeColor(getActivity(), android.R.attr.textColorPrimary));
            addDesc.setVisibility(View.GONE);
        }

        // Hashtag links are applied in both branches, including to the placeholder text.
        hashTags.setLinks(desc);
    }

    @Override
    public void resumeWithVisibility() {
        super.resumeWithVisibility();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void setActionBar() {
        // The base action bar is set up first, then this method adds the profile buttons on top of
        // it.
        super.setActionBar();
        ImageButton r = ((TabActivity) getActivity()).actionBarRightButton;

        // Show the heart for followers if that applies
        if (isProfile) {
            // Set the action bar buttons
            if (isFollower) {
                // The heart appears only when the profile user follows the viewer. If privileged,
                // the active heart asks for confirmation and then calls
                // fetchUpgradeFollowerPrivileges. Otherwise, the inactive heart opens the
                // subscribe dialog with the current badge count.
                r.setVisibility(View.VISIBLE);
                if (isPrivileged) {
                    r.setImageResource(R.drawable.ic_heart_active);
                    r.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View gift) {
                            String title = getString(R.string.unsubscribe);
                            String message = getString(R.string.do_you_want_to_unsubscribe);
                            ConfirmDialog dialog = new ConfirmDialog();
                            dialog.setTitle(title);
                            dialog.setMessage(message);
                            // Set listeners
                            dialog.setOnPositiveClick(new View.OnClickListener() {
                                public void onClick(View v) {
                                    fetchUpgradeFollowerPrivileges();
                                }
                            });
                            // The negative button has no action of its own.
                            dialog.setOnNegativeClick(new View.OnClickListener() {
                                public void onClick(View v) {
                                }
                            });
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            dialog.show(fm, "fragment_confirm_dialog");
                        }
                    });
                } else {
                    r.setImageResource(R.drawable.ic_heart_not_active);
                    r.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View gift) {
                            SubscribePrivilegedDialog fragment = new SubscribePrivilegedDialog();
                            fragment.setCountBadge(
                                    ((TabActivity) getActivity()).countActionBarBadgeUpdate());
                            fragment.show(getActivity().getSupportFragmentManager(),
                                    "fragment_subscribe_privileged_dialog");
                        }
                    });
                }
            }

            // Chat is disabled for ourselves
            if (!isOwnProfile) {
                // The chat button appears on other users' profiles, and tapping it starts a
                // conversation with that user.
                ImageButton r1 = ((TabActivity) getActivity()).actionBarRightButtonSecond;
                r1.setVisibility(View.VISIBLE);
                r1.setImageResource(R.drawable.ic_action_chat);
                r1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View l) {
                        startConversation();
                    }
                });
            }

            // Special action button
            if (isOwnProfile && AppController.isLogged() &&
                    (feed.backStackEntryPosition == 0)) {
                ((TabActivity) getActivity()).showSettingsAction();

                ((TabActivity) getActivity()).showFindFriendsActionInSettings();

                // Make sure we have no other buttons presented
                r.setVisibility(View.GONE);
                ((TabActivity) getActivity()).actionBarRightButtonSecond.setVisibility(View.GONE);
            }
        }
    }

    private void clearAllCategories() {
        // Clears the gallery models. It is safe to call before init has created the adapter.
        if (galleryAdapter != null) {
            galleryAdapter.clear();
        }
    }

    final void clearAllFollowers() {
        // Works only once the list view exists. The backing list is cleared and the adapter is
        // notified, so the list does not keep showing rows from the previous mode.
        if (followersListView != null) {
            followersListView.invalidateViews();
            if (followerItems != null) {
                followerItems.clear();
            }
            if (followersListAdapter != null) {
                followersListAdapter.notifyDataSetChanged();
            }
        }
    }

    final void clearGalleriesGuide() {
        // Dismissing a guide stops its repeating animation, hides it and saves the preference,
        // which checkForTips consults.
        View guideView = feedView.findViewById(R.id.guide_galleries);
        if (guideView != null) {
            guideView.clearAnimation();
            guideView.setVisibility(View.GONE);
            AppController.getInstance().saveTapGalleriesGuideInPreferences();
        }
    }

    final void clearLocalGuide() {
        View guideView = feedView.findViewById(R.id.guide_tap_local);
        if (guideView != null) {
            guideView.clearAnimation();
            guideView.setVisibility(View.GONE);
            AppController.getInstance().saveTapLocalGuideInPreferences();
        }
    }

    final void clearSharedGuide() {
        View guideView = feedView.findViewById(R.id.guide_tap_shared);
        if (guideView != null) {
            guideView.clearAnimation();
            guideView.setVisibility(View.GONE);
            AppController.getInstance().saveTapSharedGuideInPreferences();
        }
    }

    final void doFollow(boolean follow) {
        // Sends the follow or unfollow request. On success, the cached user gets the value of
        // amFollowing at the time the response arrives, so after rapid toggles it holds the latest
        // state.
        AppController.getInstance().getUserService().subscribeToUser(profileUsername, follow, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                FeedUserItem user = AppController.getCachedUsers().getUser(profileUsername);
                if (user != null) {
                    user.setYouFollowing(amFollowing);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DLog.printErrorWithStackTrace(error);
            }
        });
    }

    private void fetchCategories(boolean lightFetch) {
        // Returns at once while a gallery request is pending. With a null query no request is
        // queued, and the guard flag stays false.
        if (isFetchingGalleries) {
            return;
        }
        // Needs access and key
        String url = "https://www.fyu.se/api/1.4/data/profile?access_token="
                + AppController.getToken() + "&key=" + RestApi.keyForWeb2(null) + "&length=100&user=";

        if (query != null) {
            try {
                url = url + URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                url = url + query;
            }

            // Successful responses are parsed before the guard is cleared.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            parseJSONGalleries(response);
                            isFetchingGalleries = false;
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    isFetchingGalleries = false;
                    DLog.printErrorWithStackTrace(error);
                }
            });
            // Set right before queueing, so the guard holds for the whole time the request is in
            // flight.
            isFetchingGalleries = true;
            // Adding request to volley request queue
            AppController.getInstance().addToRequestQueue(jsonObjReq);
        }
    }

    public void fetchCategories() {
        // Public entry point used by init and by the fetchCategories runnable.
        fetchCategories(false);
    }

    /**
     * Loads the next page of followers, or of followed users.
     */
    final void fetchFollowers(boolean followersIfNotFollowing) {
        // Records which list is being loaded, so that scroll-triggered loads continue it. It also
        // marks a load as in progress for the scroll listener.
        isFollowersIfNotFollowing = followersIfNotFollowing;
        isLoadingFollowers = true;

        // Only one page request is kept in flight: an earlier pending request is cancelled before
        // the next page is asked for.
        if ((currentRequest != null) && (currentRequest.isCanceled() == false)) {
            currentRequest.cancel();
        }

        // Each request asks for followersLimit entries starting at followersOffset. For example,
        // after two full pages of 16 the next request starts at 32.
        currentRequest = AppController.getInstance().getUserService().getUserSubscription(followersIfNotFollowing, followersLimit, followersOffset, isOwnProfile, query, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                parseJsonFollowers(response);
                isLoadingFollowers = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isLoadingFollowers = false;
                DLog.printErrorWithStackTrace(error);
            }
        });
    }

    final void fetchUpgradeFollowerPrivileges() {
        // On success the viewer's privilege is cleared and the action bar is redrawn, so the heart
        // switches to its inactive form.
        AppController.getInstance().getUserService().fetchUpgradeFollowerPrivileges(profileUsername, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                isPrivileged = false;
                // Refresh the action bar buttons
                setActionBar();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DLog.printErrorWithStackTrace(error);
            }
        });
    }

    private Animation getGuideAnimation() {
        // Loaded once on first use and then shared by all three guides. It repeats until a clear
        // method stops it.
        if (guideAnimation != null) {
            return guideAnimation;
        }

        guideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_fade_out);
        guideAnimation.setRepeatCount(Animation.INFINITE);

        return guideAnimation;
    }

    final void parseJSONGalleries(JSONObject response) {
        parseJSONGalleries(response, false);
    }

    private void parseJSONGalleries(JSONObject response, boolean reload) {
        // Detached fragments ignore late responses.
        if (!isAdded()) {
            return;
        }

        // On success, an undecided feed becomes the galleries feed. A JSON error or missing
        // categories leaves the own profile on its current type, refreshing the gallery list if it
        // is showing. Other profiles fall back to posts and reload them. In every case the UI is
        // then updated for the resulting type.
        try {
            parseJsonCategories(response);
            if (feed.feedType == FeedType.Undecided) {
                feed.feedType = FeedType.Galleries;
            }
        } catch (JSONException catErr) {
            if (isOwnProfile) {
                if ((feed.feedType == FeedType.Galleries) && (galleryAdapter != null)) {
                    galleryAdapter.notifyDataSetChanged();
                }
            } else {
                // Fall back to the posts feed
                feed.feedType = FeedType.Posts;
                reloadPosts();
            }
        } catch (CategoriesNotFound catErr) {
            // Switch back to posts type feed and reload
            if (isOwnProfile) {
                if ((feed.feedType == FeedType.Galleries) && (galleryAdapter != null)) {
                    galleryAdapter.notifyDataSetChanged();
                }
            } else {
                // No categories found error
                feed.feedType = FeedType.Posts;
                reloadPosts();
            }
        }

        changeUIBasedOnFeedType();
    }

    private void parseJsonCategories(JSONObject response) throws JSONException, CategoriesNotFound {
        // Does nothing when detached or before the adapter exists, and the caller then treats that
        // as success.
        if (!isAdded() || (galleryAdapter == null)) {
            return;
        }

        // A missing success key throws a JSONException, which the caller handles.
        int success = response.getInt("success");
        // For other profiles, a categories count below 1 or a missing categories key raises
        // CategoriesNotFound. The own profile continues in both cases.
        try {
            int categoryNumber = response.getInt("categories");
            if ((categoryNumber < 1) && !isOwnProfile) {
                throw new CategoriesNotFound();
            }
        } catch (JSONException e) {
            // The other version of this query does not contain categories entry
            if (!isOwnProfile) {
                throw new CategoriesNotFound();
            }
        }

        // On success the list is rebuilt from scratch. The own profile gets the new-gallery tile
        // first, and every entry from the server is marked as its own.
        if (success > 0) {
            hasCategories = true;
            JSONArray entries = response.getJSONArray("entries");

            // clear the current list of galleries
            clearAllCategories();

            if (isOwnProfile) {
                // The new gallery entry
                GalleryItem galleryItem = new GalleryItem();
                galleryItem.setOwnGalleries(true);
                galleryItem.setTitle(getString(R.string.new_gallery));
                galleryItem.setNewGallery(true);
                galleryAdapter.addModel(new GalleryItem[]{galleryItem});
            }
            for (int i = 0; i < entries.length(); i++) {
                GalleryItem galleryItem = new GalleryItem((JSONObject) entries.get(i));
                if (isOwnProfile) {
                    galleryItem.setOwnGalleries(true);
                }
                galleryAdapter.addModel(galleryItem);
            }

        } else {
            // On failure, the own profile still shows the new-gallery tile on its own. Other
            // profiles keep their current list.
            if (isOwnProfile) {
                hasCategories = true;
                clearAllCategories();

                GalleryItem galleryItem = new GalleryItem();
                galleryItem.setOwnGalleries(true);
                galleryItem.setTitle(getString(R.string.new_gallery));
                galleryItem.setNewGallery(true);
                galleryAdapter.addModel(new GalleryItem[]{galleryItem});
            }
        }

        // update tab text
        int inc = 1;
        // The tab count is the adapter item count minus 1, or minus 2 on the own profile, and is
        // never below 0. For example, an own profile with only the new-gallery tile gives 1 - 2 =
        // -1, which is shown as 0.
        if (isOwnProfile) {
            inc = 2;
        }
        int count = galleryAdapter.getAdapterItemCount() - inc;
        updateTabCount(
                (TextView) feedView.findViewById(R.id.profile_tab_gallery),
                Math.max(0, count));
    }

    /**
     * Handles the json parsing and renders that result
     */
    final void parseJsonFollowers(JSONObject response) {
        // Late responses are ignored once the fragment is detached.
        if (!isAdded()) {
            return;
        }

        try {
            int success_ = response.getInt("success");
            if (success_ > 0) {
                JSONArray entries;
                // A response without an entries array is treated as one entry, and paging stops
                // after it.
                try {
                    entries = response.getJSONArray("entries");
                } catch (JSONException je) {
                    // entries = new array of an object
                    entries = new JSONArray();
                    entries.put(response);
                    reachedBottomFollowers = true;
                }

                // The offset moves by the number of entries received, for example from 16 to 32
                // for a full page. An empty array marks the end of the list.
                if (entries.length() > 0) {
                    if (entries.length() > 0) {
                        followersOffset += entries.length();
                    }
                    for (int i = 0; i < entries.length(); i++) {
                        JSONObject entry = (JSONObject) entries.get(i);
                        FeedUserItem item = new FeedUserItem();
                        // These five keys are read with getString or getInt, and the two keys
                        // below are read only if present, so their flags keep the item's defaults.
                        item.setUserName(entry.getString("e"));
                        item.setThumb(entry.getString("g"));
                        item.setDisplayName(entry.getString("f"));
                        item.setDescription(entry.getString("o"));
                        item.setVerified(entry.getInt("h") > 0);

                        if (entry.has("j")) {
                            item.setYouFollowing(entry.getInt("j") > 0);
                        }
                        if (entry.has("k")) {
                            item.setFollowingYou(entry.getInt("k") > 0);
                        }

                        // Add to list for render
                        followerItems.add(item);
                    }

                    // Update the list ui
                    if (followersListAdapter != null) {
                        followersListAdapter.notifyDataSetChanged();
                    }
                } else {
                    reachedBottomFollowers = true;
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Sets up the user cards pager and its page indicator.
     */
    private void prepareProfileAdapter() {
        // The header pager is reset to its first page and gets a new UserAdapter, and the
        // indicator takes its dot colors from theme attributes.
        final ViewPager configurationCards = (ViewPager) feedView.findViewById(R.id.common_toolbar_picker_cards);

        configurationCards.removeAllViews();

        configurationCards.setCurrentItem(0);

        UserAdapter adapter = new UserAdapter();
        adapter.setInflater(inflater);
        // An empty listener is passed to UserAdapter.setListener.
        adapter.setListener(new UserAdapter.ListenerBase() {
        });

        configurationCards.setAdapter(adapter);

        CirclePageIndicator indicator = (CirclePageIndicator) feedView.findViewById(R.id.common_toolbar_picker_indicator);
        indicator.setPageColor(UIHelper
                .getThemeColor(getActivity(), R.attr.pager_dot_inactive_color));
        indicator.setFillColor(
                UIHelper.getThemeColor(getActivity(), R.attr.pager_dot_active_color));
        indicator.setStrokeWidth(1);
        indicator.setViewPager(configurationCards);
    }

    private void setFollowersFollowing() {
        // Starting followers mode resets paging: offset 0, not at the bottom, not loading, and an
        // empty list. The caller's fetchFollowers then begins from the first page.
        if (isProfile) {
            AppController.setFeedScrollingFast(false);
            reachedBottomFollowers = false;
            followersOffset = 0;
            clearAllFollowers();
            isLoadingFollowers = false;

            // Every other content view is hidden, and the followers list becomes the visible and
            // active list.
            gridView_.setVisibility(View.INVISIBLE);
            theListView.setVisibility(View.GONE);
            navigateAway();
            recyclerView.setVisibility(View.GONE);
            setVisibilitySadface();
            followersListView.setVisibility(View.VISIBLE);

            // Change the textviews
            if (!isOwnProfile) {
                // On other users' profiles, both post tabs are shown as unselected while the
                // followers list is open.
                View echoes = feedView.findViewById(R.id.profile_tab_echoes);
                setTabAsInactive(echoes);

                View posts = feedView.findViewById(
                        R.id.profile_tab_posts);
                setTabAsInactive(posts);
            }

            // The active list is set to the followers list, which is also the list whose scroll
            // listener is installed next.
            AppController.setActiveListView(followersListView);

            // setup scrolling
            followersListView.setOnDetectScrollListener(new ListView.OnDetectScrollListener() {
                @Override
                public void onUpScrolling(int firstVisibleItem, int visibleItemCount) {
                }

                @Override
                public void onScrollEnd(AbsListView view, int scrollState, int firstVisibleItem, int visibleItemCount) {
                    // Once the server has signalled the end, scrolling loads nothing more.
                    if (reachedBottomFollowers) {
                        return;
                    }

                    // Load the next page once the end of the list is visible
                    if (firstVisibleItem + visibleItemCount >= followerItems.size()) {
                        // A page loads when the last visible row reaches the list size and no load
                        // is pending. For example, with 16 items, first visible index 10 and 6
                        // visible rows, 10 + 6 >= 16 triggers a load.
                        if (isLoadingFollowers == false) {
                            fetchFollowers(isFollowersIfNotFollowing);
                        }
                    }

                }
            });
        }
    }

    final void setPagerTextViewActiveInactive(View v, boolean status) {
        // The cast requires a LatoTextView. For a null view, setTextColor throws a
        // NullPointerException, which unsetFollowersFollowing catches.
        LatoTextView tv = (LatoTextView) v;
        if (status) {
            tv.setTextColor(
                    UIHelper.getThemeColor(getActivity(), android.R.attr.textColorPrimary));
        } else {
            tv.setTextColor(
                    UIHelper.getThemeColor(getActivity(), android.R.attr.textColorSecondary));
        }
    }

    /**
     * Sets the UI so a tab element is selected.
     *
     * @param v TextView representing tab
     */
    private void setTabAsActive(View v) {
        setTabUI(v, true);
    }

    /**
     * Sets the UI so a tab element is not selected.
     *
     * @param v TextView representing tab
     */
    private void setTabAsInactive(View v) {
        setTabUI(v, false);
    }

    private void setTabUI(View v, boolean selected) {
        // A null view is ignored, so layouts without a given tab can pass their lookup straight
        // in.
        if (v == null) {
            return;
        }

        TextView tabTv = (TextView) v;
        int color;
        if (selected) {
            color = UIHelper.getThemeColor(getActivity(), R.attr.text_color_tab_feed_selected);
        } else {
            color = UIHelper.getThemeColor(getActivity(), android.R.attr.textColorSecondary);
        }
        tabTv.setTextColor(color);
    }

    private void setTextViewActive(View v) {
        setTextViewActiveInactive(v, true);
    }

    private void setTextViewActiveInactive(View v, boolean status) {
        // The active state uses the inverse primary text color, and the inactive state uses the
        // secondary one.
        LatoTextView tv = (LatoTextView) v;
        if (status) {
            tv.setTextColor(UIHelper
                    .getThemeColor(getActivity(), android.R.attr.textColorPrimaryInverse));
        } else {
            tv.setTextColor(
                    UIHelper.getThemeColor(getActivity(), android.R.attr.textColorSecondary));
        }
    }

    private void setTextViewInactive(View v) {
        setTextViewActiveInactive(v, false);
    }

    private void showGalleriesGuide() {
        // The stub is inflated on the first call. Later calls no longer find it and reuse the
        // inflated guide.
        ViewStub guideStub = (ViewStub) feedView.findViewById(R.id.guide_tap_galleries_stub);
        if (guideStub != null) {
            guideStub.inflate();
        }

        View guide = feedView.findViewById(R.id.guide_galleries);
        if (guide != null) {
            guide.startAnimation(getGuideAnimation());
        }

        TextView label = ((TextView) feedView.findViewById(R.id.guide_tap_galleries_text));
        if (label != null) {
            // The guide text is a format template that receives the separate tap string as its
            // argument.
            label.setText(String.format(getResources().getString(R.string.guide_tap_galleries_text),
                    getResources().getString(R.string.guide_tap_galleries_text_tap1)));
        }
    }

    /**
     * Inflates and shows the local guide.
     * Only call on a profile page.
     */
    private void showLocalGuide() {
        // Not shown on mini social or Huawei legacy builds
        if (IOHelper.isMiniSocial() || AppController.getInstance().hasHuaweiLegacySDK()) {
            // Same build check as the lite report stub in init. On those builds the local guide is
            // never shown.
            return;
        }

        ViewStub guideStub = (ViewStub) feedView.findViewById(R.id.guide_tap_local_stub);
        if (guideStub != null) {
            guideStub.inflate();
        }

        View guide = feedView.findViewById(R.id.guide_tap_local);
        if (guide != null) {
            guide.startAnimation(getGuideAnimation());
        }

        TextView label = ((TextView) feedView.findViewById(R.id.guide_tap_local_text));
        label.setText(String.format(getResources().getString(R.string.guide_tap_local_text),
                getResources().getString(R.string.guide_tap_local_text_tap1)));

    }

    private void showSharedGuide() {
        ViewStub guideStub = (ViewStub) feedView.findViewById(R.id.guide_tap_shared_stub);
        if (guideStub != null) {
            guideStub.inflate();
        }

        View guide = feedView.findViewById(R.id.guide_tap_shared);
        if (guide != null) {
            guide.startAnimation(getGuideAnimation());
        }

        TextView label = ((TextView) feedView.findViewById(R.id.guide_tap_shared_text));
        if (label != null) {
            label.setText(String.format(getResources().getString(R.string.guide_tap_shared_text),
                    getResources().getString(R.string.guide_tap_shared_text_tap1)));
        }
    }

    private void startConversation() {
        // Sends a POST whose form body carries the profile username, through getParams. The URL
        // carries the token and key.
        StringRequest req = new StringRequest(Request.Method.POST,
                "https://www.fyu.se/api/1.4/user/msg/make?access_token=" + AppController.getToken() + "&key="
                        + RestApi.keyForWeb2(null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String data) {
                        try {
                            JSONObject response = new JSONObject(data);
                            // The conversation opens only for a success value above 0 and a
                            // non-empty conversation_id. The id is stored in the static
                            // ConversationsFragment.cid field before the screen changes.
                            if (response.has("success") && response.getInt("success") > 0) {
                                String cid = response.getString("conversation_id");
                                if (cid.isEmpty() == false) {
                                    // Go to the conversation
                                    ConversationsFragment.cid = cid;
                                    ((TabActivity) getActivity())
                                            .changeConversations(new ConversationsViewCollection());
                                }
                            }
                        } catch (JSONException e) {
                            DLog.printErrorWithStackTrace(e);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DLog.printErrorWithStackTrace(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user", profileUsername);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(req);
    }

    private void unsetFollowersFollowing() {
        // Leaving followers mode clears the list, hides it and makes the main feed list active
        // again.
        if (isProfile) {
            clearAllFollowers();
            UIHelper.setVisibility(followersListView, View.GONE);
            AppController.setActiveListView(theListView);

            // Change the UI only if possible
            try {
                // The label and number views may be absent or of another type. A
                // NullPointerException from a missing view is caught, so the rest of the UI update
                // still runs.
                setPagerTextViewActiveInactive(feedView.findViewById(R.id.common_toolbar_followers_label), true);
                setPagerTextViewActiveInactive(feedView.findViewById(R.id.common_toolbar_following_label), true);
                setPagerTextViewActiveInactive(feedView.findViewById(R.id.common_toolbar_followers_number), true);
                setPagerTextViewActiveInactive(feedView.findViewById(R.id.common_toolbar_following_number), true);
            } catch (NullPointerException npe) {
                // Skip the views
            }
        }
    }

    /**
     * Updates the profile tabs and lists for the current feed type.
     */
    @Override
    public void changeUIBasedOnFeedType() {
        // Local tab text view
        TextView local2 = (TextView) feedView.findViewById(R.id.profile_tab_local);
        // All three tabs are reset to the unselected background and text color first. Each case
        // below then recolors its own tab.
        if (local2 != null) {
            local2.setBackgroundColor(
                    UIHelper.getThemeColor(getActivity(), android.R.attr.colorBackground));
            local2.setTextColor(
                    UIHelper.getThemeColor(getActivity(), android.R.attr.textColorSecondary));
        }

        // Shared posts text view
        TextView shared2 = (TextView) feedView.findViewById(R.id.profile_tab_shared);
        if (shared2 != null) {
            shared2.setBackgroundColor(
                    UIHelper.getThemeColor(getActivity(), android.R.attr.colorBackground));
            shared2.setTextColor(
                    UIHelper.getThemeColor(getActivity(), android.R.attr.textColorSecondary));
        }

        // Galleries tab text view
        TextView facesTabText = (TextView) feedView.findViewById(R.id.profile_tab_gallery);
        if (facesTabText != null) {
            facesTabText.setBackgroundColor(
                    UIHelper.getThemeColor(getActivity(), android.R.attr.colorBackground));
            facesTabText.setTextColor(
                    UIHelper.getThemeColor(getActivity(), android.R.attr.textColorSecondary));
        }

        // Background mask for list view
        View listContainer = feedView.findViewById(R.id.feed_container);
        if (listContainer != null) {
            listContainer.setBackgroundColor(UIHelper
                    .getThemeColor(getActivity(), R.attr.grid_feed_background_color));
        }

        // Background mask for grid view
        View gridContainer = feedView.findViewById(R.id.grid_container);
        if (gridContainer != null) {
            gridContainer.setBackgroundColor(UIHelper
                    .getThemeColor(getActivity(), R.attr.grid_feed_background_color));
        }

        // Reset gl renderer
        HardwareAbstractionLayer
                .getInstance()
                .setOverrideUseRGBAProcessingPath(
                        false);

        // The RGBA processing path is turned off above for every type, and only the Local case
        // turns it back on.
        switch (feed.feedType) {
            case Followers:
            case Following:
                // Both follower types share one view mode. The direction is carried by the
                // fetchFollowers argument set by the label listeners.
                setFollowersFollowing();
                break;
            // Undecided shows the posts tab as selected and hides the gallery recycler and the
            // grid until the gallery response decides the type.
            case Undecided:
                unsetFollowersFollowing();

                TextView posts = (TextView) feedView
                        .findViewById(R.id.profile_tab_posts);
                setTabAsActive(posts);

                View echoes = feedView
                        .findViewById(R.id.profile_tab_echoes);
                setTabAsInactive(echoes);

                hideGallery();
                UIHelper.setVisibility(recyclerView, View.GONE);
                UIHelper.setVisibility(gridView_, View.GONE);

                switchFeedListOrGridUI();
                break;
            case Galleries:
                unsetFollowersFollowing();

                TextView posts3 = (TextView) feedView
                        .findViewById(R.id.profile_tab_posts);
                setTabAsActive(posts3);

                View echoes3 = feedView
                        .findViewById(R.id.profile_tab_echoes);
                setTabAsInactive(echoes3);

                hideGallery();
                // Galleries hides the feed list and the swipe layout and makes the gallery
                // recycler the visible and active list.
                UIHelper.setVisibility(theListView, View.GONE);
                navigateAway();
                UIHelper.setVisibility(swipeLayout, View.GONE);
                UIHelper.setVisibility(recyclerView, View.VISIBLE);
                UIHelper.setVisibility(gridView_, View.GONE);

                // Set the list view
                AppController.setActiveListView(recyclerView);

                if (isOwnProfile) {
                    TextView galleries = (TextView) feedView.findViewById(R.id.profile_tab_gallery);
                    galleries.setTextColor(UIHelper
                            .getThemeColor(getActivity(), android.R.attr.textColorPrimary));
                    if (galleryAdapter != null) {
                        galleryAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Other people's tab
                    TextView galleries = (TextView) feedView.findViewById(R.id.profile_tab_gallery);
                    galleries.setTextColor(UIHelper
                            .getThemeColor(getActivity(), android.R.attr.textColorPrimary));
                }
                break;
            case Posts:
                unsetFollowersFollowing();

                TextView posts2 = (TextView) feedView
                        .findViewById(R.id.profile_tab_posts);
                setTabAsActive(posts2);

                View echoes2 = feedView
                        .findViewById(R.id.profile_tab_echoes);
                setTabAsInactive(echoes2);

                switchFeedListOrGridUI();
                hideGallery();

                recyclerView.setVisibility(View.GONE);
                gridView_.setVisibility(View.GONE);

                // Only other users' profiles highlight the shared tab here and show the feed list.
                // The own profile uses OwnPosts for that.
                if (!isOwnProfile) {
                    // Select tab
                    TextView shared4 = (TextView) feedView
                            .findViewById(R.id.profile_tab_shared);
                    shared4.setTextColor(UIHelper
                            .getThemeColor(getActivity(), android.R.attr.textColorPrimary));

                    UIHelper.setVisibility(theListView, View.VISIBLE);
                    UIHelper.setVisibility(swipeLayout, View.VISIBLE);
                }
                break;
            case OwnPosts:
                // The current list is swapped for the app-wide own-posts list only when that list
                // exists and the current one is non-empty.
                if ((feed.feedType == FeedType.OwnPosts) &&
                        (AppController.ownFyuses != null) &&
                        (fyuses != null) && (fyuses.size() > 0)) {
                    fyuses = AppController.ownFyuses;
                }

                unsetFollowersFollowing();

                hideGallery();

                UIHelper.setVisibility(theListView, View.VISIBLE);
                UIHelper.setVisibility(swipeLayout, View.VISIBLE);
                UIHelper.setVisibility(recyclerView, View.GONE);
                UIHelper.setVisibility(gridView_, View.GONE);

                AppController.setActiveListView(theListView);

                switchFeedListOrGridUI();

                TextView shared5 = (TextView) feedView.findViewById(R.id.profile_tab_shared);
                shared5.setTextColor(UIHelper
                        .getThemeColor(getActivity(), android.R.attr.textColorPrimary));
                break;
            case Echoes:
                unsetFollowersFollowing();

                TextView posts4 = (TextView) feedView.findViewById(R.id.profile_tab_posts);
                setTabAsInactive(posts4);

                TextView echoes4 = (TextView) feedView.findViewById(R.id.profile_tab_echoes);
                setTabAsActive(echoes4);

                hideGallery();

                theListView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);

                // Echoes shows the main list and hides the gallery recycler and the grid. Other
                // users' profiles also highlight the echoes header lines.
                gridView_.setVisibility(View.GONE);

                if (!isOwnProfile) {
                    TextView echoes5 = (TextView) feedView.findViewById(R.id.profile_tab_echoes_header);
                    TextView echoes6 = (TextView) feedView.findViewById(R.id.profile_tab_echoes_sub_header);
                    echoes5.setTextColor(UIHelper
                            .getThemeColor(getActivity(), R.attr.text_color_tab_feed_selected));
                    echoes6.setTextColor(UIHelper
                            .getThemeColor(getActivity(), R.attr.text_color_tab_feed_selected));
                }

                break;
            case Local:
                // Enable the high performance path
                HardwareAbstractionLayer.getInstance()
                        .setOverrideUseRGBAProcessingPath(true);

                // Local shows the grid and the gallery, makes the grid the active list and hides
                // the action button, because no feed is shown.
                unsetFollowersFollowing();

                if (isOwnProfile) {
                    TextView local6 = (TextView) feedView.findViewById(R.id.profile_tab_local);
                    local6.setTextColor(UIHelper
                            .getThemeColor(getActivity(), android.R.attr.textColorPrimary));
                }

                UIHelper.setVisibility(gridView_, View.VISIBLE);
                UIHelper.setVisibility(theListView, View.GONE);
                navigateAway();
                UIHelper.setVisibility(recyclerView, View.GONE);

                showGallery();

                AppController.setActiveListView(gridView_);

                // Here there is no feed, drop the action button
                hideNuts();
                break;
            case Feed:
            case Gallery:
            case Hash:
                // These feed types only switch between the list and grid layouts, and leave the
                // profile views as they are.
                switchFeedListOrGridUI();
                break;
            default:
                break;
        }
    }

    public void updateSharedEntries() {
        // Rewrites the shared tab from the last parsed shared count.
        TextView sharedTextView = (TextView) feedView.findViewById(R.id.profile_tab_shared);
        updateTabCount(sharedTextView, sharedEntries);
    }

    void updateTabCount(TextView tabTextView, int count) {

        // Tab text has the form count, newline, header. If the text already has more than one
        // line, the header is taken from its second line, otherwise from the whole text. So
        // "Shared" becomes the bold count, a newline, then "SHARED", and a later call reuses
        // "SHARED" as the header.
        String originalText = "";
        if (tabTextView.getText() != null) {
            originalText = tabTextView.getText().toString();
        }
        String[] sections = originalText.split("\n");
        String header = originalText;
        if (sections.length != 1) {
            header = sections[1];
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(
                IOHelper.humanReadableNumbers(count));
        // Only the count part gets the bold Lato typeface span. The header is appended after it,
        // in upper case and without a span.
        builder.setSpan(new CustomTypefaceSpan("Bold",
                        FontCache.get("fonts/Lato-Bold.ttf", getActivity())), 0, builder.length(),
                0);
        builder.append("\n");
        builder.append(header.toUpperCase());
        tabTextView.setText(builder);
    }
}
