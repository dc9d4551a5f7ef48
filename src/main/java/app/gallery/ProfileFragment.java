/*
 * Shows one user's profile: a header inside a ViewPager, a row of tabs, and a child fragment below
 * them for the selected tab. Loader 0 fetches the profile and its gallery count. bindProfile fills
 * the header only after two things have happened: the pager has bound its views (profileBound) and
 * a profile is present. The selected tab is kept as a number in the arguments bundle, and that
 * number picks both the child fragment and the guide hints. EventBus events adjust the own
 * profile's counters or reload it.
 */
package app.gallery;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import app.util.AppUtils;
import com.bumptech.glide.Glide;
import java.io.File;
import okhttp3.ResponseBody;
import org.greenrobot.eventbus.Subscribe;
import retrofit2.Call;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import app.api.ApiClient;
import app.api.ApiCrypto;
import app.api.UserRequest;
import app.config.AppConstants;
import app.config.FeatureFlags;
import app.di.Navigator;
import app.details.DetailsPagerAdapter;
import app.feed.FeedFragment;
import app.feed.menu.ProfileActionListener;
import app.feed2.AppLog;
import app.feed2.LansatorFiles;
import app.feed2.UploadLog;
import app.model.CarrierRef;
import app.model.CodeHolder;
import app.model.Dummy;
import app.model.IndexHolder;
import app.model.Label;
import app.model.LengthHolder;
import app.model.Marker;
import app.model.Notice;
import app.model.PayloadHolder;
import app.model.Signal;
import app.model.Vacant;
import app.model2.FeedUserItem;
import app.model2.ItemDetails;
import app.model2.Result;
import app.share.ActionListener;
import app.share.RowOptions;
import app.task.PagedLoader;
import app.ui.BaseFragment2;
import app.ui.callbacks.SimplePopupDialog;
import app.ui.items.OwnGalleryItem;
import app.util.MediaUtils;
import app.util.SnackbarHelper;
import app.util.TextLinkifier;
import app.util.ViewUtils;


import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.activities.TabActivity;
import com.beltevik.lansator.views.widgets.CirclePageIndicator;
import com.beltevik.lansator.views.widgets.TabLayout;
import com.google.android.material.snackbar.Snackbar;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The loader yields a Result holding at most one ItemDetails. onProfileLoaded stores it, then
 * updates the action bar and tab titles.
 */
public class ProfileFragment extends BaseFragment2 implements LoaderManager.LoaderCallbacks<Result<ItemDetails>> {

    public static final String TAG = ProfileFragment.class.getSimpleName();

    private static final String BUNDLE_USER_ID = "BUNDLE_USER_ID";
    private static final String BUNDLE_TITLE = "BUNDLE_TITLE";
    private static final String BUNDLE_STATE = "BUNDLE_STATE";
    private static final String BUNDLE_IS_OWN = "BUNDLE_IS_OWN";

    /**
     * The own profile gets three tabs (user posts, posts, galleries) and other profiles get two
     * (posts, galleries). Tab positions therefore differ, and showTab maps them onto tab states.
     */
    public TabLayout tabLayout;
    public TabLayout.Tab userPostTab;
    public TabLayout.Tab galleriesTab;
    public TabLayout.Tab postsTab;
    public ViewPager viewPager;
    public CirclePageIndicator pageIndicator;

    public AppCompatButton followButton;
    public TextView followersView;
    public TextView followingView;
    /**
     * Created the first time startGuideAnimation runs, then reused for every guide box.
     */
    public Animation downUpAnimation;

    /**
     * Attached in onCreate to the child container. It shows the fragment for the current tab
     * state.
     */
    public Navigator fragmentHolder = new Navigator();

    /**
     * Indexed by tab state 0 to 4. Each slot is filled lazily by ensureTabFragment and then
     * reused, so switching back to a tab keeps the same fragment instance.
     */
    public Fragment[] fragments = new Fragment[5];

    /**
     * Comes from the follow cache in onCreate, or from the loader. Header binding, action bar
     * options, follow toggling and the event counters all read or change it.
     */
    public ItemDetails profile;
    /**
     * Allows one automatic reload after a failed load. It is reset after a successful load that
     * matches the user.
     */
    public boolean loadRetried = false;
    /**
     * Set when the pager adapter reports its views are bound, and cleared whenever onCreateView
     * builds a new adapter. Until it is set, a loaded profile is only stored, not bound.
     */
    public boolean profileBound = false;

    /**
     * All header views are looked up through viewPager because they live in the pager's page. This
     * returns early with no profile, or while the fragment is being removed or is detached.
     */
    public final void bindProfile() {
        if (profile == null || isRemoving() || isDetached()) {
            return;
        }
        View verifiedBadge = viewPager.findViewById(R.id.verifiedBadge);
        if (profile.verified) {
            verifiedBadge.setVisibility(View.VISIBLE);
            verifiedBadge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The popup's ViewStub is inflated only on the first tap. Later taps find the
                    // already inflated view by its id, because inflating replaces the stub.
                    View verifiedPopup = viewPager.findViewById(R.id.account_verified_popup_inflated);
                    if (verifiedPopup == null) {
                        ViewStub layout = viewPager.findViewById(R.id.account_verified_popupStub);
                        if (layout != null) {
                            verifiedPopup = layout.inflate();
                        }
                    }
                    ((TextView) viewPager.findViewById(R.id.verifiedText)).
                            setText(getResources().getString(R.string.m_PROFILE_VERIFIED_TEXT) + " "
                                    + profile.displayName);

                    // The popup stays fully visible for 3000 ms, fades out over 400 ms, and is
                    // then set to GONE so it stops taking space until the next tap.
                    Animation mAnimation = new AlphaAnimation(1.0f, 0.0f);
                    mAnimation.setDuration(400);
                    mAnimation.setStartOffset(3000);

                    final View popupRef = verifiedPopup;
                    mAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (popupRef != null) {
                                popupRef.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    verifiedPopup.setVisibility(View.VISIBLE);
                    verifiedPopup.startAnimation(mAnimation);
                }
            });
        } else {
            ViewUtils.setVisibilityIfChanged(verifiedBadge, View.GONE);
        }
        if (profile.followingYou) {
            TextView isFollowingYou = viewPager.findViewById(R.id.isFollowingYou);
            isFollowingYou.setVisibility(View.VISIBLE);
        }
        TextView totalTilts = viewPager.findViewById(R.id.total_tilts);
        View tiltsIcon = viewPager.findViewById(R.id.tilts_icon_profile);
        // The total is shown with grouping separators from the default locale, so 12345 might read
        // "12,345". A value of zero or below hides both the number and its icon.
        if (profile.expiry > 0) {
            totalTilts.setVisibility(View.VISIBLE);
            tiltsIcon.setVisibility(View.VISIBLE);
            totalTilts.setText(NumberFormat.getIntegerInstance().format(profile.expiry));
        } else {
            totalTilts.setVisibility(View.GONE);
            tiltsIcon.setVisibility(View.GONE);
        }
        ImageView profileImage = viewPager.findViewById(R.id.profileFrontImage);
        followersView = viewPager.findViewById(R.id.profile_followers);
        followingView = viewPager.findViewById(R.id.profile_following);
        followButton = viewPager.findViewById(R.id.followButton);

        // On the own profile, the follower and following counts, description and thumbnail are
        // copied into the global current user, and the tab activity's profile icon is refreshed to
        // match.
        if (isOwnProfile()) {
            followButton.setVisibility(View.GONE);
            AppController.currentUser.setLoaded(true);
            AppController.currentUser.followerCount = profile.likes;
            AppController.currentUser.followingCount = profile.views;
            AppController.currentUser.description = profile.description;
            AppController.currentUser.thumb = profile.thumb;
            TabActivity tabActivity = (TabActivity) getActivity();
            if (tabActivity != null) {
                tabActivity.refreshProfileIcon();
            }
        } else {
            followButton.setVisibility(View.VISIBLE);
            updateFollowButton(profile.isFollowed());
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A user who is not logged in gets no local change; checkLoginOrRedirect
                    // handles that case and any open snackbar is dismissed.
                    if (!AppController.instance.checkLoginOrRedirect()) {
                        snackbarMaker.dismissCurrent();
                        return;
                    }
                    // The follower count changes locally before any response. For example, 10
                    // becomes 11 on follow. On unfollow it is clamped at zero, so 0 stays 0
                    // instead of becoming -1.
                    boolean followed = profile.isFollowed();
                    int newCount = profile.likes;
                    if (!followed) {
                        newCount += 1;
                    } else {
                        newCount -= 1;
                        newCount = Math.max(0, newCount);
                    }
                    profile.likes = newCount;
                    if (followersView != null) {
                        setCountText(followersView, newCount);
                    }
                    // Unfollowing only shows a snackbar with an undo action, and setFollowing is
                    // not called on this path. Following sends the change at once through
                    // setFollowing.
                    if (followed) {
                        Snackbar snackbar = snackbarMaker.showSnackbar(getActivity().findViewById(R.id.root),
                            getString(R.string.m_UNFOLLOWED_USER),
                            getString(R.string.m_UNDO), Snackbar.LENGTH_LONG, new RefreshCallback(ProfileFragment.this));
                        snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                        ViewUtils.styleSnackbar(snackbar);
                    } else {
                        setFollowing(ProfileFragment.this, !followed);
                    }
                    // updateFollowButton also writes the new flag into profile, so the next tap
                    // reads the toggled state.
                    updateFollowButton(!followed);
                }
            });
        }
        // profile.views is shown as the following count, and below it profile.likes as the
        // follower count.
        String foll = getString(R.string.m_FOLLOWING);
        followingView.setText(ViewUtils.buildSpannedText(foll, foll, this.profile.views, " "));
        setCountText(followersView, profile.likes);

        // The followers count opens tab state 3 (a FeedFragment of type 2) and highlights itself.
        // It only becomes clickable when the count is positive.
        if (profile.likes > 0) {
            followersView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    storeTabState(ProfileFragment.this, 3);
                    ViewUtils.styleTabLayout(tabLayout);
                    ensureTabFragment();
                    followersView.setTextColor(
                            ViewUtils.resolveThemeColor(getContext(),
                                    android.R.attr.textColorPrimary));
                    followingView.setTextColor(
                            ViewUtils.resolveThemeColor(getContext(),
                                    android.R.attr.textColorSecondary));
                }
            });
        }

        // The following count opens tab state 4 (a FeedFragment of type 1) in the same way.
        if (profile.views > 0) {
            followingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    storeTabState(ProfileFragment.this, 4);
                    ViewUtils.styleTabLayout(tabLayout);
                    ensureTabFragment();
                    followingView.setTextColor(
                            ViewUtils.resolveThemeColor(getContext(),
                                    android.R.attr.textColorPrimary));
                    followersView.setTextColor(
                            ViewUtils.resolveThemeColor(getContext(),
                                    android.R.attr.textColorSecondary));
                }
            });
        }

        String description = profile.description;
        TextView descriptionView = viewPager.findViewById(R.id.description);
        View icon = viewPager.findViewById(R.id.description_icon);
        if (descriptionView != null && icon != null) {
            TextLinkifier textLinkifier = new TextLinkifier();
            // An empty description, or one equal to the placeholder text, shows the placeholder in
            // the secondary color. Only the own profile then gets the edit icon.
            if (TextUtils.isEmpty(description) ||
                    description.equals(getString(R.string.m_SETTINGS_LITTLE_ABOUT_YOURSELF))) {
                descriptionView.setText(getString(R.string.m_SETTINGS_LITTLE_ABOUT_YOURSELF));
                descriptionView.setTextColor(
                        ViewUtils.resolveThemeColor(getActivity(),
                                android.R.attr.textColorSecondary));
                if (isOwnProfile()) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setOnClickListener(new FeedClickListener(this));
                } else
                    icon.setVisibility(View.GONE);
            } else {
                descriptionView.setText(description);
                descriptionView.setTextColor(ViewUtils.resolveThemeColor(getActivity(),
                        android.R.attr.textColorPrimary));
                icon.setVisibility(View.GONE);
            }
            // Runs for the placeholder as well as for real text.
            textLinkifier.linkifyAsync(descriptionView);
        }

        // In offline mode the own profile image loads from the local profile image file instead of
        // the thumbnail URL.
        if (isOwnProfile() && FeatureFlags.isOfflineMode)
            Glide.with(getContext()).load(new File(MediaUtils.getProfileImagePath())).into(profileImage);
        else {
            Context context = getActivity();
            String thumb = profile.thumb;
            if (context != null) {
                Glide.with(context).load(thumb).into(profileImage);
            }
        }

        // A cache entry is added only when none exists for this user name, so a cached follow
        // state is never overwritten here.
        if (AppController.followCache.get(profile.userName) == null) {
            FeedUserItem followElement = new FeedUserItem();
            followElement.displayName = profile.displayName;
            followElement.thumb = profile.thumb;
            followElement.userName = profile.userName;
            followElement.verified = profile.verified;
            followElement.followingYou = profile.followingYou;
            followElement.setFollowed(profile.isFollowed());
            AppController.followCache.put(followElement);
        }
        showGuides();
    }

    /**
     * Does nothing when the activity is gone, the button is not bound yet, or this is the own
     * profile. Otherwise it sets the button's text, colors and background, and records the
     * followed flag on profile.
     */
    public final void updateFollowButton(boolean isFollowing) {
        if (!AppUtils.isActivityAlive(getActivity()) || followButton == null || isOwnProfile()) {
            return;
        }
        if (isFollowing) {
            profile.setFollowed(true);
            followButton.setText(getString(R.string.m_UNFOLLOW));
            followButton.setTextColor(ViewUtils.resolveThemeColor(getActivity(),
                    android.R.attr.textColorPrimary));
            followButton.setBackgroundResource(R.drawable.button_border_round_16dp);
        } else {
            profile.setFollowed(false);
            followButton.setText(getString(R.string.m_FOLLOW));
            followButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            followButton.setBackgroundResource(R.drawable.button_border_accent_round_16dp);
        }
    }

    /**
     * States 0 to 2 are the tab contents: galleries, posts and user posts. States 3 and 4 are the
     * follower and following lists. For the own profile those lists get a null user id; for others
     * they get this profile's id.
     */
    public final void ensureTabFragment() {
        if (fragments[getTabState()] == null) {
            switch (getTabState()) {
                case 0: {
                    Fragment fragment = new app.gallery2.GalleryFragment();
                    Bundle args = new Bundle();
                    args.putString(BUNDLE_USER_ID, getUserId());
                    args.putBoolean(BUNDLE_IS_OWN, isOwnProfile());
                    fragment.setArguments(args);
                    fragments[getTabState()] = fragment;
                    break;
                }
                case 1: {
                    Fragment fragment = new UserGalleryFragment();
                    Bundle args = new Bundle();
                    args.putString(BUNDLE_USER_ID, getUserId());
                    fragment.setArguments(args);
                    fragments[getTabState()] = fragment;
                    break;
                }
                case 2: {
                    Fragment fragment = new GalleryFragment();
                    fragment.setArguments(new Bundle());
                    fragments[getTabState()] = fragment;
                    break;
                }
                case 3: {
                    Fragment fragment = new FeedFragment();
                    Bundle args = new Bundle();
                    args.putInt("BUNDLE_TYPE", 2);
                    args.putString(BUNDLE_USER_ID, isOwnProfile() ? null : getUserId());
                    fragment.setArguments(args);
                    fragments[getTabState()] = fragment;
                    break;
                }
                case 4: {
                    Fragment fragment = new FeedFragment();
                    Bundle args = new Bundle();
                    args.putInt("BUNDLE_TYPE", 1);
                    args.putString(BUNDLE_USER_ID, isOwnProfile() ? null : getUserId());
                    fragment.setArguments(args);
                    fragments[getTabState()] = fragment;
                    break;
                }
            }
        }
        // Runs whether the fragment was just created or taken from the array.
        fragmentHolder.showFragment(fragments[getTabState()]);
    }

    /**
     * Maps a tab position to a tab state. Own profile: 0 becomes 2, 1 becomes 1, 2 becomes 0.
     * Other profile: 0 becomes 1, 1 becomes 0. For example, the galleries tab is position 2 on the
     * own profile and position 1 on others, and both map to state 0.
     */
    public final void showTab(TabLayout.Tab tab) {
        switch (tab.position) {
            case 0:
                setTabState(!isOwnProfile() ? 1 : 2);
                break;
            case 1:
                setTabState(isOwnProfile() ? 1 : 0);
                break;
            case 2:
                setTabState(0);
                break;
        }
        // Resets both count labels to the primary color and restores the tab indicator and colors,
        // which leave the follower/following highlight. The child fragment and guides are only
        // touched while the fragment is added.
        if (isAdded()) {
            if (followersView != null && followingView != null) {
                followersView.setTextColor(
                        ViewUtils.resolveThemeColor(getContext(),
                                android.R.attr.textColorPrimary));
                followingView.setTextColor(
                        ViewUtils.resolveThemeColor(getContext(),
                                android.R.attr.textColorPrimary));
            }
            tabLayout.setSelectedTabIndicatorHeight(
                    ViewUtils.dpToPx(2.0F));
            tabLayout.setTabTextColors(
                    ViewUtils.resolveThemeColor(
                            tabLayout.getContext(),
                            android.R.attr.textColorSecondary),
                    ViewUtils.resolveThemeColor(
                            tabLayout.getContext(),
                            android.R.attr.textColorPrimary));
            ensureTabFragment();
            showGuides();
        }
    }

    public final void updateActionBar() {
        if (callback == null) {
            return;
        }
        // Title rule: an empty title, or one equal to the user id, becomes "@" plus the id. For
        // example, a null title with id "abc" gives "@abc", while the title "Abc Def" is kept as
        // is.
        RowOptions action = new RowOptions();
        action.showDivider = false;
        if (TextUtils.isEmpty(getTitle()))
            action.title = "@" + getUserId();
        else if (getTitle().equals(getUserId()))
            action.title = "@" + getUserId();
        else
            action.title = getTitle();
        action.setShowBack(true);
        // Tapping the title forwards to the current child fragment when it implements
        // ActionListener.
        action.onTitleClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentHolder.currentFragment() instanceof ActionListener)
                    ((ActionListener) fragmentHolder.currentFragment()).onAction();
            }
        };
        action.reset();
        // The own profile gets find-friends and settings. A user who follows you gets a lock
        // toggle (locked icon when hidden opens revoke, unlocked opens grant) plus the more menu.
        // Any other loaded profile gets only the more menu. With no profile yet, no right-side
        // actions are set.
        if (isOwnProfile()) {
            action.setShowFindFriends(true);
            action.showSettings = true;
            action.rightIcon = -1;
            action.rightText = null;
        } else if (profile != null && profile.followingYou) {
            if (profile.hidden) {
                action.secondRightIcon = R.drawable.ico_lock_locked;
                action.onSecondRightClick = revokeAccessListener;
            } else {
                action.secondRightIcon = R.drawable.ico_lock_unlocked;
                action.onSecondRightClick = grantAccessListener;
            }
            action.setRightIcon(R.drawable.ico_more_vert);
            action.onRightClick = moreOptionsListener;
        } else if (profile != null) {
            action.setRightIcon(R.drawable.ico_more_vert);
            action.onRightClick = moreOptionsListener;
        }
        callback.onOptionsChanged(action);
    }

    /**
     * The tab state lives in the bundle from getArguments(), alongside the user id, title and own-profile
     * flag.
     */
    public final void setTabState(int tabState) {
        getArguments().putInt(BUNDLE_STATE, tabState);
    }

    /**
     * Does the same as setTabState, but takes the fragment as a parameter so anonymous listeners
     * can call it.
     */
    public static void storeTabState(ProfileFragment profileFragment, int tabState) {
        profileFragment.getArguments().putInt(BUNDLE_STATE, tabState);
    }

    /**
     * Only the own profile shows guides. First the guide for the current tab is hidden and marked
     * as seen ("false" in preferences). Then at most one guide for another tab is shown, checked
     * in this order: local (state 2), shared (state 1), galleries (state 0). A guide counts as
     * pending while its preference string is missing or "true".
     */
    public final void showGuides() {
        if (!isOwnProfile())
            return;
        if (getTabState() == 2) {
            View guideBox = viewPager.findViewById(R.id.localGuideBox);
            if (guideBox != null) {
                guideBox.clearAnimation();
                guideBox.setVisibility(View.GONE);
                tracker.getGuidePreferences().prefs.edit().putString("tapLocalGuide", "false").apply();
            }
        } else if (getTabState() == 1) {
            View guideBox = viewPager.findViewById(R.id.sharedGuideBox);
            if (guideBox != null) {
                guideBox.clearAnimation();
                guideBox.setVisibility(View.GONE);
                tracker.getGuidePreferences().prefs.edit().putString(
                        "tapSharedGuide", "false").apply();
            }
        } else if (getTabState() == 0) {
            View guideBox = viewPager.findViewById(R.id.galleriesGuideBox);
            if (guideBox != null) {
                guideBox.clearAnimation();
                guideBox.setVisibility(View.GONE);
                tracker.getGuidePreferences().prefs.edit().putString(
                        "tapGalleriesGuide", "false").apply();
            }
        }
        if (getTabState() != 2 && tracker.getGuidePreferences().prefs.getString(
                    "tapLocalGuide", "true").equals("true")) {
            MediaUtils.isFeatureEnabled();
            // The local guide is only shown when the camera is not available and the fragment is
            // still attached and not being removed.
            if (!AppController.instance.isCameraAvailable() && isAdded() && !isRemoving()) {
                ViewStub guideStub = viewPager.findViewById(R.id.localGuideBoxStub);
                // The stub exists only until it is first inflated. Later calls find the inflated
                // guide box by its id instead.
                if (guideStub != null)
                    guideStub.inflate();
                TextView thumbtxt = viewPager.findViewById(R.id.thumbText);
                if (thumbtxt != null)
                    thumbtxt.setText(String.format(Locale.US,
                            getResources().getString(R.string.m_PROFILE_LOCAL_GALLERY),
                            getResources().getString(R.string.m_LOCAL)));
                startGuideAnimation(viewPager.findViewById(R.id.localGuideBox));
            }
        } else if (getTabState() != 1 && tracker.getGuidePreferences().prefs.getString(
                    "tapSharedGuide", "true").equals("true")) {
            if (isAdded() && !isRemoving()) {
                ViewStub guideStub = viewPager.findViewById(R.id.sharedGuideBoxStub);
                if (guideStub != null)
                    guideStub.inflate();
                TextView thumbtxt = viewPager.findViewById(R.id.sharedText);
                if (thumbtxt != null)
                    thumbtxt.setText(String.format(Locale.US,
                            getResources().getString(R.string.m_PROFILE_SHARED_GALLERY),
                            getResources().getString(R.string.m_SHARED)));
                startGuideAnimation(viewPager.findViewById(R.id.sharedGuideBox));
            }
        } else if (getTabState() != 0 && tracker.getGuidePreferences().prefs.getString(
                    "tapGalleriesGuide", "true").equals("true") &&
                    isAdded() && !isRemoving()) {
            ViewStub guideStub = viewPager.findViewById(R.id.galleriesGuideBoxStub);
            if (guideStub != null)
                guideStub.inflate();
            TextView thumbtxt = viewPager.findViewById(R.id.galleriesText);
            if (thumbtxt != null)
                thumbtxt.setText(String.format(Locale.US,
                        getResources().getString(R.string.m_PROFILE_SHARED_GALLERIES),
                        getResources().getString(R.string.m_GALLERIES)));
            startGuideAnimation(viewPager.findViewById(R.id.galleriesGuideBox));
        }
    }

    /**
     * A null box is ignored. If no context is available yet, the animation cannot be loaded and
     * nothing starts.
     */
    public final void startGuideAnimation(View guideBox) {
        if (guideBox != null) {
            Animation animation = downUpAnimation;
            if (animation == null) {
                Context context = getContext();
                if (context != null) {
                    downUpAnimation = AnimationUtils.loadAnimation(context,
                            R.anim.down_up);
                    downUpAnimation.setRepeatCount(Animation.INFINITE);
                    animation = downUpAnimation;
                }
            }
            if (animation != null) {
                guideBox.startAnimation(animation);
            }
        }
    }

    public String getTitle() {
        return getArguments().getString(BUNDLE_TITLE);
    }

    /**
     * Defaults to state 1 when the arguments have no state.
     */
    public int getTabState() {
        return getArguments().getInt(BUNDLE_STATE, 1);
    }

    public String getUserId() {
        return getArguments().getString(BUNDLE_USER_ID);
    }

    public boolean isOwnProfile() {
        return getArguments().getBoolean(BUNDLE_IS_OWN);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Pan mode keeps the layout from resizing when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        View rootView = inflater.inflate(R.layout.profile_fragment, container, false);
        tabLayout = rootView.findViewById(R.id.tabanim_tabs);

        // The user-post tab is added first and only for the own profile, so userPostTab stays null
        // for other users.
        if (isOwnProfile()) {
            userPostTab = tabLayout.newTab();
            userPostTab.setText(getString(R.string.m_USERCELL_POST));
            userPostTab.setContentDescription(R.string.m_USERCELL_POST);
            tabLayout.addTab(userPostTab);
        }
        postsTab = tabLayout.newTab();
        postsTab.setText(getString(R.string.m_POSTS));
        postsTab.setContentDescription(R.string.m_POSTS);
        tabLayout.addTab(postsTab);
        galleriesTab = tabLayout.newTab();
        galleriesTab.setText(getString(R.string.m_GALLERIES));
        galleriesTab.setContentDescription(R.string.m_GALLERIES);
        tabLayout.addTab(galleriesTab);

        viewPager = rootView.findViewById(R.id.cont_fragment_user);
        viewPager.removeAllViews();
        viewPager.setCurrentItem(0);
        DetailsPagerAdapter pagerAdapter = new DetailsPagerAdapter();
        pagerAdapter.inflater = inflater;
        // A new adapter means new header views, so binding must wait for pagerListener.onBound
        // again.
        profileBound = false;
        pagerAdapter.listener = pagerListener;
        viewPager.setAdapter(pagerAdapter);
        pageIndicator = rootView.findViewById(R.id.indicator_user);
        pageIndicator.setPageColor(ViewUtils.resolveThemeColor(getActivity(),
                R.attr.lansator_pager_indicator_inactive));
        pageIndicator.setFillColor(ViewUtils.resolveThemeColor(getActivity(),
                R.attr.lansator_pager_indicator));
        pageIndicator.setStrokeWidth(1);
        pageIndicator.setViewPager(viewPager);

        return rootView;
    }

    @Override
    public void onDestroy() {
        AppController.eventBus.unregister(ProfileFragment.this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActionBar();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // While recording on the own profile, the stored state is forced to 0 (galleries) before
        // the initial tab is chosen.
        if (FeatureFlags.isRecording && isOwnProfile()) {
            setTabState(0);
        }
        // States 3 and 4 select no tab; they only restyle the tab layout for the
        // follower/following view.
        switch (getTabState()) {
            case 0:
                ensureTabFragment();
                galleriesTab.select();
                break;
            case 1:
                ensureTabFragment();
                postsTab.select();
                break;
            case 2:
                ensureTabFragment();
                userPostTab.select();
                break;
            case 3:
                ViewUtils.styleTabLayout(tabLayout);
                break;
            case 4:
                ViewUtils.styleTabLayout(tabLayout);
                break;
        }
        // The listener is added after the initial select calls, so those initial selections do not
        // reach showTab.
        tabLayout.addOnTabSelectedListener(new TabLayout.TabListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Before leaving a tab, the current child fragment, if it is an ActionListener, is
                // notified. Then showTab runs for the tab being unselected.
                if (fragmentHolder.currentFragment() instanceof ActionListener)
                    ((ActionListener) fragmentHolder.currentFragment()).onAction();
                ProfileFragment.selectTab(ProfileFragment.this, tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration comes before profile is read from the cache. The most recent sticky events
        // reach the handlers during register, and handlers that need a profile skip them while
        // profile is null.
        AppController.eventBus.register(this);
        super.onCreate(savedInstanceState);
        fragmentHolder.attachManager(getChildFragmentManager(),
                R.id.child_fragment_container);
        // Loader 0 is the only loader; it is restarted on retry or reload and destroyed by the
        // Dummy event.
        getLoaderManager().initLoader(0, null, this);
        //load user details from cache
        if (profile == null) {
            // The cached follow entry gives a partial profile to show until the network load
            // finishes.
            FeedUserItem followElement = AppController.followCache.
                    get(getUserId());
            if (followElement != null)
                profile = new ItemDetails(followElement);
        }
    }

    @Override
    public Loader<Result<ItemDetails>> onCreateLoader(int i, Bundle bundle) {
        PagedLoader<ItemDetails> loader = new PagedLoader<>(getActivity());
        loader.pageProvider = new PagedLoader.PageProvider<ItemDetails>() {
            @Override
            public Result<ItemDetails> loadPage(PagedLoader.PageState pageState) {
                // Pages after the first are not fetched once a profile exists. Returning null ends
                // the paging.
                if (pageState.pageIndex > 0 && profile != null) {
                    return null;
                }
                final Result<ItemDetails> bundle = new Result<>();
                // Both calls use Retrofit's synchronous execute, so they block whichever thread
                // runs loadPage. The extra query value is 1 only for the own profile with the
                // debug overlay enabled, and null otherwise.
                final Call<ResponseBody> profileCall =
                        ApiClient.getInstance().accountApi.getUserProfile(getUserId());
                final Call<ResponseBody> itemsCall =
                        ApiClient.getInstance().dataApi.getUserProfile(getUserId(), 1000,
                                isOwnProfile() && AppConstants.enableDebugOverlay ? Integer.valueOf(1) : null);
                try {
                    ItemDetails item;
                    bundle.data = new ArrayList<>();
                    item = new ItemDetails(new JSONObject(
                            profileCall.execute().body().string()));
                    if (TextUtils.isEmpty(item.userName))
                        item.userName = getUserId();
                    // The posts-tab count is the number of uploads in UploadLog. With
                    // enableAutoPlay it also counts the files from LansatorFiles, so 3 uploads and 2
                    // files give 5.
                    if (AppConstants.enableAutoPlay) {
                        item.rank = UploadLog.listFyuses(getContext()).size() +
                                LansatorFiles.listLansatorFiles().size();
                    } else {
                        item.rank = UploadLog.listFyuses(getContext()).size();
                    }
                    // The gallery count is the number of "entries" minus one, never below zero.
                    // For example, 4 entries give 3 and an empty array gives 0.
                    item.score = Math.max(0, new JSONObject(
                            itemsCall.execute().body().string()).
                            getJSONArray("entries").length() - 1);
                    bundle.data.add(item);
                } catch (Exception ex) {
                    bundle.error = ex;
                    AppLog.logVerbose(TAG, "load from web exception: " + ex.toString());
                }
                return bundle;
            }
        };
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Result<ItemDetails>> loader, Result<ItemDetails> data) {
        onProfileLoaded(data);
    }

    @Override
    public void onLoaderReset(Loader<Result<ItemDetails>> loader) {

    }

    public void onProfileLoaded(Result<ItemDetails> result) {
        if (result != null && result.isSuccess()) {
            ItemDetails resultProfile = result.data.get(0);
            // A profile whose userName differs from this fragment's user id is dropped, and loader
            // 0 is asked again via getLoaderManager().restartLoader. This path does not count against loadRetried, unlike the
            // failure path.
            if (resultProfile != null && resultProfile.userName.equals(getUserId())) {
                this.profile = resultProfile;
            } else {
                getLoaderManager().restartLoader(0, null, this);
                return;
            }
            this.loadRetried = false;
            updateActionBar();
            updateTabCounts();

            // When the pager has not bound yet, onBound will bind the stored profile later.
            if (profileBound)
                bindProfile();

        } else {
            // Only one retry happens after a failure. If it also fails, loadRetried stays true and
            // nothing more is requested until a successful load clears the flag.
            if (!loadRetried) {
                loadRetried = true;
                getLoaderManager().restartLoader(0, null, this); // repeat the call
            }
        }
    }

    /**
     * The label reads "following you" on the own profile and "followers" on others, followed by a
     * space and the count.
     */
    public final void setCountText(final TextView countView, int count) {
        int titleID = isOwnProfile() ? R.string.m_FOLLOWING_YOU :
                R.string.m_FOLLOWERS;
        String countLabel = getString(titleID);
        getContext();
        countView.setText(ViewUtils.buildSpannedText(countLabel, countLabel, count, " "));
    }

    /**
     * The user-post tab shows profile.rank, galleries shows score, and posts shows shares. Nothing
     * is updated when the fragment is not attached or is being removed.
     */
    public final void updateTabCounts() {
        if (getActivity() == null || isRemoving() || !isAdded()) {
            return;
        }
        if (userPostTab != null) {
            ViewUtils.setTabTitle(
                    getContext(), userPostTab,
                    R.string.m_USERCELL_POST,
                    R.string.m_FYUSES,
                    profile.rank);
        }
        ViewUtils.setTabTitle(
                getContext(), galleriesTab,
                R.string.m_MENU_GALLERY,
                R.string.m_GALLERIES,
                profile.score);
        ViewUtils.setTabTitle(
                getContext(), postsTab,
                R.string.m_POST,
                R.string.m_POSTS,
                profile.shares);
    }

    /**
     * Together with onProfileLoaded this decides when binding happens: whichever of the two
     * arrives second, view binding or profile, triggers bindProfile.
     */
    public DetailsPagerAdapter.PagerListener pagerListener =
            new DetailsPagerAdapter.PagerListener() {
                @Override
                public void onBound() {
                    profileBound = true;
                    if (profile != null) {
                        bindProfile();
                    }
                }

                @Override
                public void onTilted(boolean success) {

                }
            };

    /**
     * Every getter and setTabState reads or writes this bundle, so a fragment must be created
     * through here, or given equivalent arguments, before use.
     */
    public static ProfileFragment newInstance(final String user_id, final String title,
                                              final int state, boolean isOwnProfile) {
        ProfileFragment instance = new ProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_USER_ID, user_id);
        bundle.putString(BUNDLE_TITLE, title);
        bundle.putInt(BUNDLE_STATE, state);
        bundle.putBoolean(BUNDLE_IS_OWN, isOwnProfile);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * One helper per fragment, so dismissCurrent closes the snackbar this fragment showed.
     */
    public SnackbarHelper snackbarMaker = new SnackbarHelper();

    /**
     * The follow cache is updated before the request is sent. Errors go to a FollowErrorListener
     * that holds the requested state.
     */
    public static void setFollowing(final ProfileFragment profileFragment,
                                    final boolean following) {
        profileFragment.snackbarMaker.dismissCurrent();
        AppController.followCache.setFollowed(profileFragment.getUserId(), following);
        AppUtils.setFollowing(profileFragment.getUserId(), following,
                null, new FollowErrorListener(profileFragment, following));
    }

    public static void selectTab(ProfileFragment profileFragment, TabLayout.Tab tab) {
        profileFragment.showTab(tab);
    }

    public static void refreshFollowButton(ProfileFragment profileFragment, boolean following) {
        profileFragment.updateFollowButton(following);
    }

    /**
     * Sends a Volley POST with the access token, a signed key and the user id in the query string,
     * using this fragment's listeners. The grant and revoke dialogs call it after changing
     * profile.hidden.
     */
    public static void upgradeUser(ProfileFragment profileFragment) {
        String userID = profileFragment.getUserId();
        StringResponseListener listener = new StringResponseListener(profileFragment);
        ErrorListener errorListener = new ErrorListener(profileFragment);

        String url = new StringBuilder("https://www.gallery.example/api/1.4/user/upgrade?access_token=")
                .append(AppController.getAccessToken())
                .append("&key=").append(ApiCrypto.buildSignedQuery(null))
                .append("&user=").append(userID).toString();

        UserRequest request = new UserRequest(com.android.volley.Request.Method.POST, url,
                listener, errorListener, userID);
        AppController.instance.addToRequestQueue(request);
    }

    public View.OnClickListener revokeAccessListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.m_REMOVE_ACCESS_MSG))
                    .setCancelable(true)
                    .setTitle(getResources().getString(R.string.m_REMOVE_ACCESS))
                    .setPositiveButton(Html.fromHtml(new StringBuilder("<b>").
                                    append(getResources().getString(R.string.m_REMOVE)).
                                    append("<b>").toString()),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Clearing hidden before updateActionBar switches the lock
                                    // icon to unlocked and its click to the grant dialog.
                                    profile.hidden = false;
                                    updateActionBar();
                                    upgradeUser(ProfileFragment.this);
                                }
                            });
            builder.setNegativeButton(getResources().getString(R.string.m_CANCEL),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    public View.OnClickListener grantAccessListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.m_GRANT_ACCESS_MSG))
                    .setTitle(getResources().getString(R.string.m_GRANT_ACCESS))
                    .setCancelable(true)
                    .setPositiveButton(Html.fromHtml(new StringBuilder("<b>").
                                    append(getResources().getString(R.string.m_GRANT)).
                                    append("<b>").toString()),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Setting hidden switches the lock icon to locked and its
                                    // click to the revoke dialog.
                                    profile.hidden = true;
                                    updateActionBar();
                                    upgradeUser(ProfileFragment.this);
                                }
                            });
            builder.setNegativeButton(R.string.m_CANCEL,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    /**
     * Only wired by updateActionBar when profile is not null. The popup height is 60% of the
     * screen, so a 2000 px screen gives 2000 - 800 = 1200.
     */
    public View.OnClickListener moreOptionsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final ItemDetails item = profile;
            final Context context = v.getContext();
            double screenHeight = ViewUtils.getScreenHeight(context);
            SimplePopupDialog<OwnGalleryItem> popup =
                    new SimplePopupDialog<>(context, (int) (screenHeight - 0.4 * screenHeight),
                            ViewUtils.dpToPx(4.0F));
            popup.setTitleVisible(false);
            popup.recyclerView.setLayoutManager(
                    new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            OwnGalleryItem shareItem = new OwnGalleryItem();
            // Identifiers are 3 for share, 2 for unblock and 1 for block. Only one of unblock or
            // block is added, chosen by item.locked, and ProfileActionListener receives the
            // clicks.
            shareItem.withIdentifier(3L);
            shareItem.title = context.getString(R.string.m_SHARE);
            popup.adapter.add(new OwnGalleryItem[]{shareItem});
            if (item.locked) {
                OwnGalleryItem unblockItem = new OwnGalleryItem();
                unblockItem.withIdentifier(2L);
                unblockItem.title = context.getString(R.string.m_PROFILE_UNBLOCK);
                popup.adapter.add(new OwnGalleryItem[]{unblockItem});
            } else {
                OwnGalleryItem blockItem = new OwnGalleryItem();
                blockItem.withIdentifier(1L);
                blockItem.title = context.getString(R.string.m_PROFILE_BLOCK);
                popup.adapter.add(new OwnGalleryItem[]{blockItem});
            }
            popup.adapterConfig.withSelectable(false);
            popup.adapterConfig.withOnClickListener(new ProfileActionListener(item, popup));
            popup.setAnimationStyle(R.style.AnimationPopupWindow);
            popup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
            popup.dimBackground();
            popup.clearBackground();
            popup.showCloseButton();
        }
    };

    /**
     * Destroys loader 0 so no further load results are delivered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Dummy event) {
        getLoaderManager().destroyLoader(0);
    }

    /**
     * The sticky counter handlers below only change the own, already loaded profile. Each adjusts
     * one of rank (user posts), score (galleries) or shares (posts) and refreshes the tab titles;
     * none of them clamps at zero.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Marker event) {
        if (!isOwnProfile() || profile == null) {
            return;
        }
        profile.rank--;
        updateTabCounts();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(IndexHolder event) {
        if (!isOwnProfile() || profile == null) {
            return;
        }
        profile.rank = event.index;
        updateTabCounts();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(PayloadHolder event) {
        if (!isOwnProfile() || profile == null) {
            return;
        }
        profile.score++;
        updateTabCounts();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Label event) {
        if (!isOwnProfile() || profile == null) {
            return;
        }
        profile.score--;
        updateTabCounts();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Signal event) {
        if (!isOwnProfile() || profile == null) {
            return;
        }
        profile.rank++;
        updateTabCounts();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(CarrierRef event) {
        if (!isOwnProfile() || profile == null) {
            return;
        }
        profile.shares++;
        updateTabCounts();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(CodeHolder event) {
        if (!isOwnProfile() || profile == null) {
            return;
        }
        // Subtracts event.code in one step. For example, rank 7 with code 3 gives 4.
        profile.rank -= event.code;
        updateTabCounts();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(LengthHolder event) {
        if (!isOwnProfile() || profile == null) {
            return;
        }
        profile.shares--;
        updateTabCounts();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Vacant event) {
        // Reloads the own profile even when none is loaded yet.
        if (!isOwnProfile()) {
            return;
        }
        getLoaderManager().restartLoader(0, null, this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Notice event) {
        // Refreshes the button only when the event's text equals this profile's user id, using the
        // followed flag already stored on profile.
        if (profile != null && getUserId().equals(event.text)) {
            updateFollowButton(profile.isFollowed());
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("ProfileFragment{").append(getUserId()).append("}").toString();
    }
}
