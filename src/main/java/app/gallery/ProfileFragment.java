package app.gallery;

import org.greenrobot.eventbus.Subscribe;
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
import app.galleries.GalleriesFragment;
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

import f.o.a.a;

import k.i0;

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

public class ProfileFragment extends BaseFragment2 implements a.a_2 {

    public static final String TAG4 = ProfileFragment.class.getSimpleName();

    private static final String BUNDLE_USER_ID = "BUNDLE_USER_ID";
    private static final String BUNDLE_TITLE = "BUNDLE_TITLE";
    private static final String BUNDLE_STATE = "BUNDLE_STATE";
    private static final String BUNDLE_IS_OWN = "BUNDLE_IS_OWN";

    public TabLayout tabLayout;
    public TabLayout.Tab userPostTab;
    public TabLayout.Tab galleriesTab;
    public TabLayout.Tab postsTab;
    public ViewPager viewPager;
    public CirclePageIndicator pageIndicator;

    public AppCompatButton followButton;
    public TextView followersView;
    public TextView followingView;
    public Animation downUpAnimation;

    public Navigator fragmentHolder = new Navigator();

    /**
     * Indexed by tab state, 0 to 4. A state outside that range fails in ensureTabFragment.
     */
    public Fragment[] fragments = new Fragment[5];

    public ItemDetails profile;
    public boolean loadRetried = false;
    public boolean profileBound = false;

    public final void bindProfile() {
        if (profile == null || S() || N()) {
            return;
        }
        View verifiedBadge = viewPager.findViewById(R.id.verifiedBadge);
        if (profile.verified) {
            verifiedBadge.setVisibility(View.VISIBLE);
            verifiedBadge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    View verifiedPopup = viewPager.findViewById(R.id.account_verified_popup_inflated);
                    // The popup is inflated from its stub on the first tap. Later taps find it by
                    // its inflated id.
                    if (verifiedPopup == null) {
                        ViewStub layout = viewPager.findViewById(R.id.account_verified_popupStub);
                        if (layout != null) {
                            verifiedPopup = layout.inflate();
                        }
                    }
                    ((TextView) viewPager.findViewById(R.id.verifiedText)).
                            setText(D().getString(R.string.m_PROFILE_VERIFIED_TEXT) + " "
                                    + profile.displayName);

                    // The popup stays fully visible for 3000 ms, then fades out over 400 ms and is
                    // set GONE when the fade ends.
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
        // The tilts count and its icon show only when expiry is positive. It is formatted with the
        // default locale's grouping, so 12345 becomes "12,345" in US English.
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

        // On the own profile, the loaded follower count, following count, description and thumb
        // are copied into AppController.currentUser. The tab icon is refreshed if the host
        // activity is present.
        if (isOwnProfile()) {
            followButton.setVisibility(View.GONE);
            AppController.currentUser.setLoaded(true);
            // Here likes is the follower count and views is the following count. The labels below
            // read them the same way.
            AppController.currentUser.setFollowerCount(profile.likes);
            AppController.currentUser.followingCount = profile.views;
            AppController.currentUser.description = profile.description;
            AppController.currentUser.thumb = profile.thumb;
            TabActivity tabActivity = (TabActivity) i();
            if (tabActivity != null) {
                tabActivity.refreshProfileIcon();
            }
        } else {
            followButton.setVisibility(View.VISIBLE);
            updateFollowButton(profile.isFollowed());
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AppController.instance.checkLoginOrRedirect()) {
                        snackbarMaker.dismissCurrent();
                    }
                    int newCount = AppController.currentUser.followingCount;
                    // Both this check and the one below must see the follow state as it was before
                    // the tap. updateFollowButton flips it last.
                    if (!profile.isFollowed()) {
                        newCount += 1;
                    } else {
                        newCount -= 1;
                        // The count is floored at zero, so unfollowing at 0 stays 0.
                        newCount = Math.max(0, newCount);
                    }
                    AppController.currentUser.followingCount = newCount;
                    profile.views = newCount;
                    if (followersView != null) {
                        setCountText(followersView, newCount);
                    }
                    // Unfollowing only shows a snackbar with an undo action here. Following calls
                    // setFollowing directly.
                    if (profile.isFollowed()) {
                        Snackbar snackbar = snackbarMaker.showSnackbar(i().findViewById(R.id.root),
                            a(R.string.m_UNFOLLOWED_USER),
                            a(R.string.m_UNDO), 0, new RefreshCallback(ProfileFragment.this));
                        snackbar.c(f.h.f.a.a(p(), R.color.colorAccent));
                        ViewUtils.styleSnackbar(snackbar);
                    } else {
                        setFollowing(ProfileFragment.this, profile.isFollowed());
                    }
                    // Flips the button and, through updateFollowButton, profile's followed flag.
                    updateFollowButton(!profile.isFollowed());
                }
            });
        }
        String foll = a(R.string.m_FOLLOWING);
        p();
        followingView.setText(ViewUtils.buildSpannedText(foll, foll, this.profile.views, " "));
        setCountText(followersView, profile.likes);

        if (profile.likes > 0) {
            followersView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    storeTabState(ProfileFragment.this, 3);
                    ViewUtils.styleTabLayout(tabLayout);
                    ensureTabFragment();
                    followersView.setTextColor(
                            ViewUtils.resolveThemeColor(p(),
                                    android.R.attr.textColorPrimary));
                    followingView.setTextColor(
                            ViewUtils.resolveThemeColor(p(),
                                    android.R.attr.textColorSecondary));
                }
            });
        }

        if (profile.views > 0) {
            followingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    storeTabState(ProfileFragment.this, 4);
                    ViewUtils.styleTabLayout(tabLayout);
                    ensureTabFragment();
                    followingView.setTextColor(
                            ViewUtils.resolveThemeColor(p(),
                                    android.R.attr.textColorPrimary));
                    followersView.setTextColor(
                            ViewUtils.resolveThemeColor(p(),
                                    android.R.attr.textColorSecondary));
                }
            });
        }

        String description = profile.description;
        TextView descriptionView = viewPager.findViewById(R.id.description);
        View icon = viewPager.findViewById(R.id.description_icon);
        if (descriptionView != null && icon != null) {
            TextLinkifier textLinkifier = new TextLinkifier();
            // An empty description, or one equal to the prompt string, shows the prompt in the
            // secondary color. The edit icon appears only on the own profile.
            if (TextUtils.isEmpty(description) ||
                    description.equals(a(R.string.m_SETTINGS_LITTLE_ABOUT_YOURSELF))) {
                descriptionView.setText(a(R.string.m_SETTINGS_LITTLE_ABOUT_YOURSELF));
                descriptionView.setTextColor(
                        ViewUtils.resolveThemeColor(i(),
                                android.R.attr.textColorSecondary));
                if (isOwnProfile()) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setOnClickListener(new FeedClickListener(this));
                } else
                    icon.setVisibility(View.GONE);
            } else {
                descriptionView.setText(description);
                descriptionView.setTextColor(ViewUtils.resolveThemeColor(i(),
                        android.R.attr.textColorPrimary));
                icon.setVisibility(View.GONE);
            }
            textLinkifier.linkifyAsync(descriptionView);
        }

        // In offline mode, the own profile image is loaded from the local profile image path
        // instead of from the thumb.
        if (isOwnProfile() && FeatureFlags.isOfflineMode)
            f.w.w.b(p(), MediaUtils.getProfileImagePath(), profileImage);
        else {
            Context context = i();
            String thumb = profile.thumb;
            if (context != null) {
                f.w.w.a(b.c.a.j_2.c(context), context.getResources(), thumb, null, profileImage, 0);
            }
        }

        // The cache is seeded only when it has no entry for this user, so an existing entry's
        // follow state is kept.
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
     * This is where profile's followed flag is written. It does nothing for the own profile or
     * when followButton is not set.
     */
    public final void updateFollowButton(boolean isFollowing) {
        if (!f.w.w.a(i()) || followButton == null || isOwnProfile()) {
            return;
        }
        if (isFollowing) {
            profile.setFollowed(true);
            followButton.setText(a(R.string.m_UNFOLLOW));
            followButton.setTextColor(ViewUtils.resolveThemeColor(i(),
                    android.R.attr.textColorPrimary));
            followButton.setBackgroundResource(R.drawable.button_border_round_16dp);
        } else {
            profile.setFollowed(false);
            followButton.setText(a(R.string.m_FOLLOW));
            followButton.setTextColor(f.h.f.a.a(i(), R.color.colorAccent));
            followButton.setBackgroundResource(R.drawable.button_border_accent_round_16dp);
        }
    }

    /**
     * Creates the child fragment for the current tab state on first use, then reuses it. State 0
     * is GalleriesFragment, 1 is UserGalleryFragment, 2 is GalleryFragment, and 3 and 4 are
     * FeedFragment with BUNDLE_TYPE 2 and 1.
     */
    public final void ensureTabFragment() {
        if (fragments[getTabState()] == null) {
            switch (getTabState()) {
                case 0: {
                    Fragment fragment = new GalleriesFragment();
                    Bundle args = new Bundle();
                    args.putString(BUNDLE_USER_ID, getUserId());
                    args.putBoolean(BUNDLE_IS_OWN, isOwnProfile());
                    fragment.k(args);
                    fragments[getTabState()] = fragment;
                    break;
                }
                case 1: {
                    Fragment fragment = new UserGalleryFragment();
                    Bundle args = new Bundle();
                    args.putString(BUNDLE_USER_ID, getUserId());
                    fragment.k(args);
                    fragments[getTabState()] = fragment;
                    break;
                }
                case 2: {
                    Fragment fragment = new GalleryFragment();
                    fragment.k(new Bundle());
                    fragments[getTabState()] = fragment;
                    break;
                }
                case 3: {
                    Fragment fragment = new FeedFragment();
                    Bundle args = new Bundle();
                    args.putInt("BUNDLE_TYPE", 2);
                    // For the own profile the user id is passed as null rather than the id.
                    args.putString(BUNDLE_USER_ID, isOwnProfile() ? null : getUserId());
                    fragment.k(args);
                    fragments[getTabState()] = fragment;
                    break;
                }
                case 4: {
                    Fragment fragment = new FeedFragment();
                    Bundle args = new Bundle();
                    args.putInt("BUNDLE_TYPE", 1);
                    args.putString(BUNDLE_USER_ID, isOwnProfile() ? null : getUserId());
                    fragment.k(args);
                    fragments[getTabState()] = fragment;
                    break;
                }
            }
        }
        fragmentHolder.showFragment(fragments[getTabState()]);
    }

    /**
     * Tab positions map to tab states by how many tabs exist. On the own profile, [userPost,
     * posts, galleries] at 0, 1, 2 give states 2, 1, 0. On other profiles, [posts, galleries] at
     * 0, 1 give states 1, 0.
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
        if (M()) {
            if (followersView != null && followingView != null) {
                followersView.setTextColor(
                        ViewUtils.resolveThemeColor(p(),
                                android.R.attr.textColorPrimary));
                followingView.setTextColor(
                        ViewUtils.resolveThemeColor(p(),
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
        RowOptions action = new RowOptions();
        action.divider = false;
        // An empty title, or one equal to the user id, becomes "@" plus the id. A title "alice"
        // for id "alice" shows "@alice".
        if (TextUtils.isEmpty(getTitle()))
            action.title = "@" + getUserId();
        else if (getTitle().equals(getUserId()))
            action.title = "@" + getUserId();
        else
            action.title = getTitle();
        action.setPrimary(true);
        action.primaryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentHolder.currentFragment() instanceof ActionListener)
                    ((ActionListener) fragmentHolder.currentFragment()).onAction();
            }
        };
        action.resetSecondary();
        // The own profile gets the secondary action with count -1 and no label, and no menu.
        if (isOwnProfile()) {
            action.setSecondary(true);
            action.countFlag = true;
            action.count = -1;
            action.countLabel = null;
        } else if (profile != null && profile.followingYou) {
            if (profile.hidden) {
                action.lockIcon = R.drawable.ico_lock_locked;
                action.lockClickListener = revokeAccessListener;
            } else {
                action.lockIcon = R.drawable.ico_lock_unlocked;
                action.lockClickListener = grantAccessListener;
            }
            action.setMenuIcon(R.drawable.ico_more_vert);
            action.menuClickListener = moreOptionsListener;
        } else if (profile != null) {
            action.setMenuIcon(R.drawable.ico_more_vert);
            action.menuClickListener = moreOptionsListener;
        }
        callback.showActionBar(action);
    }

    /**
     * The tab state lives in the bundle from n(), alongside the user id, title and own-profile
     * flag.
     */
    public final void setTabState(int tabState) {
        n().putInt(BUNDLE_STATE, tabState);
    }

    public static void storeTabState(ProfileFragment profileFragment, int tabState) {
        profileFragment.n().putInt(BUNDLE_STATE, tabState);
    }

    /**
     * Hides the current tab's guide and records it as seen. It then shows at most one other guide,
     * tried in the order local, shared, galleries.
     */
    public final void showGuides() {
        if (!isOwnProfile())
            return;
        if (getTabState() == 2) {
            View guideBox = viewPager.findViewById(R.id.localGuideBox);
            if (guideBox != null) {
                guideBox.clearAnimation();
                guideBox.setVisibility(View.GONE);
                ByteCodec.getInstance().preferences.edit().putString("tapLocalGuide", "false").apply();
            }
        } else if (getTabState() == 1) {
            View guideBox = viewPager.findViewById(R.id.sharedGuideBox);
            if (guideBox != null) {
                guideBox.clearAnimation();
                guideBox.setVisibility(View.GONE);
                ByteCodec.getInstance().preferences.edit().putString(
                        "tapSharedGuide", "false").apply();
            }
        } else if (getTabState() == 0) {
            View guideBox = viewPager.findViewById(R.id.galleriesGuideBox);
            if (guideBox != null) {
                guideBox.clearAnimation();
                guideBox.setVisibility(View.GONE);
                ByteCodec.getInstance().preferences.edit().putString(
                        "tapGalleriesGuide", "false").apply();
            }
        }
        // Guide flags are stored as the strings "true" and "false", with a missing key treated as
        // "true".
        if (getTabState() != 2 && ByteCodec.getInstance().preferences.getString(
                    "tapLocalGuide", "true").equals("true")) {
            MediaUtils.isFeatureEnabled();
            // The local guide is shown only when no camera is available.
            if (!AppController.instance.isCameraAvailable() && M() && !S()) {
                ViewStub guideStub = viewPager.findViewById(R.id.localGuideBoxStub);
                if (guideStub != null)
                    guideStub.inflate();
                TextView thumbtxt = viewPager.findViewById(R.id.thumbText);
                if (thumbtxt != null)
                    thumbtxt.setText(String.format(Locale.US,
                            D().getString(R.string.m_PROFILE_LOCAL_GALLERY),
                            D().getString(R.string.m_LOCAL)));
                startGuideAnimation(viewPager.findViewById(R.id.localGuideBox));
            }
        } else if (getTabState() != 1 && ByteCodec.getInstance().preferences.getString(
                    "tapSharedGuide", "true").equals("true")) {
            if (M() && !S()) {
                ViewStub guideStub = viewPager.findViewById(R.id.sharedGuideBoxStub);
                if (guideStub != null)
                    guideStub.inflate();
                TextView thumbtxt = viewPager.findViewById(R.id.sharedText);
                if (thumbtxt != null)
                    thumbtxt.setText(String.format(Locale.US,
                            D().getString(R.string.m_PROFILE_SHARED_GALLERY),
                            D().getString(R.string.m_SHARED)));
                startGuideAnimation(viewPager.findViewById(R.id.sharedGuideBox));
            }
        } else if (getTabState() != 0 && ByteCodec.getInstance().preferences.getString(
                    "tapGalleriesGuide", "true").equals("true") &&
                    M() && !S()) {
            ViewStub guideStub = viewPager.findViewById(R.id.galleriesGuideBoxStub);
            if (guideStub != null)
                guideStub.inflate();
            TextView thumbtxt = viewPager.findViewById(R.id.galleriesText);
            if (thumbtxt != null)
                thumbtxt.setText(String.format(Locale.US,
                        D().getString(R.string.m_PROFILE_SHARED_GALLERIES),
                        D().getString(R.string.m_GALLERIES)));
            startGuideAnimation(viewPager.findViewById(R.id.galleriesGuideBox));
        }
    }

    /**
     * The down-up animation is loaded once, repeats forever and is shared by every guide box. With
     * no context, the box is left still.
     */
    public final void startGuideAnimation(View guideBox) {
        if (guideBox != null) {
            Animation animation = downUpAnimation;
            if (animation == null) {
                Context context = p();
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
        return n().getString(BUNDLE_TITLE);
    }

    /**
     * With no stored state, tab state 1 is used.
     */
    public int getTabState() {
        return n().getInt(BUNDLE_STATE, 1);
    }

    public String getUserId() {
        return n().getString(BUNDLE_USER_ID);
    }

    public boolean isOwnProfile() {
        return n().getBoolean(BUNDLE_IS_OWN);
    }

    @Override
    public View a(final LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        i().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        View rootView = inflater.inflate(R.layout.profile_fragment, container, false);
        tabLayout = rootView.findViewById(R.id.tabanim_tabs);

        // The user post tab is added only for the own profile, and it comes first. showTab's
        // position-to-state mapping depends on this order.
        if (isOwnProfile()) {
            userPostTab = tabLayout.newTab();
            userPostTab.setText(a(R.string.m_USERCELL_POST));
            userPostTab.setContentDescription(R.string.m_USERCELL_POST);
            tabLayout.addTab(userPostTab);
        }
        postsTab = tabLayout.newTab();
        postsTab.setText(R.string.m_POSTS);
        postsTab.setContentDescription(R.string.m_POSTS);
        tabLayout.addTab(postsTab);
        galleriesTab = tabLayout.newTab();
        galleriesTab.setText(R.string.m_GALLERIES);
        galleriesTab.setContentDescription(R.string.m_GALLERIES);
        tabLayout.addTab(galleriesTab);

        viewPager = rootView.findViewById(R.id.cont_fragment_user);
        viewPager.removeAllViews();
        viewPager.setCurrentItem(0);
        DetailsPagerAdapter pagerAdapter = new DetailsPagerAdapter();
        pagerAdapter.inflater = inflater;
        // A fresh adapter has not bound its views yet. Clearing the flag keeps onProfileLoaded
        // from binding into views that are not there.
        profileBound = false;
        pagerAdapter.listener = pagerListener;
        viewPager.setAdapter(pagerAdapter);
        pageIndicator = rootView.findViewById(R.id.indicator_user);
        pageIndicator.setPageColor(ViewUtils.resolveThemeColor(i(),
                R.attr.lansator_pager_indicator_inactive));
        pageIndicator.setFillColor(ViewUtils.resolveThemeColor(i(),
                R.attr.lansator_pager_indicator));
        pageIndicator.setStrokeWidth(1);
        pageIndicator.setViewPager(viewPager);

        return rootView;
    }

    @Override
    public void a0() {
        AppController.eventBus.unregister(ProfileFragment.this);
        super.H = true;
    }

    @Override
    public void n0() {
        super.H = true;
        updateActionBar();
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        // While recording on the own profile, the fragment always opens on state 0.
        if (FeatureFlags.isRecording && isOwnProfile()) {
            setTabState(0);
        }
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
            // States 3 and 4 have no matching tab, so no tab is selected. Only the tab layout is
            // restyled.
            case 3:
                ViewUtils.styleTabLayout(tabLayout);
                break;
            case 4:
                ViewUtils.styleTabLayout(tabLayout);
                break;
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.TabListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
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
    public void b(Bundle savedInstanceState) {
        AppController.eventBus.register(this);
        super.b(savedInstanceState);
        fragmentHolder.attachManager(o(),
                R.id.child_fragment_container);
        x().a(0, null, this);
        //load user details from cache
        if (profile == null) {
            FeedUserItem followElement = AppController.followCache.
                    get(getUserId());
            if (followElement != null)
                profile = new ItemDetails(followElement);
        }
    }

    @Override
    public f.o.b.b_2<Result<ItemDetails>> onCreateLoader(int i, Bundle bundle) {
        PagedLoader<ItemDetails> loader = new PagedLoader<>(i());
        loader.pageProvider = new PagedLoader.PageProvider<ItemDetails>() {
            @Override
            public Result<ItemDetails> loadPage(PagedLoader.PageState pageState) {
                // Later pages return null once a profile is held, so the loader stops after the
                // first page. With no profile yet, any page index still fetches.
                if (pageState.pageIndex > 0 && profile != null) {
                    return null;
                }
                final Result<ItemDetails> bundle = new Result<>();
                final n.b_2<i0> profileCall =
                        ApiClient.getInstance().accountApi.getProfile(getUserId());
                final n.b_2<i0> itemsCall =
                        ApiClient.getInstance().dataApi.getGalleries(getUserId(), 1000,
                                isOwnProfile() && AppConstants.enableDebugOverlay ? Integer.valueOf(1) : null);
                // Any failure in either call or in JSON parsing is stored on the result instead of
                // thrown. onProfileLoaded then treats it as a failed load.
                try {
                    ItemDetails item;
                    bundle.data = new ArrayList<>();
                    item = new ItemDetails(new JSONObject(
                            profileCall.d().b.s()));
                    // An empty userName falls back to the requested id. Without this, the equality
                    // check in onProfileLoaded would reject the result and ask again.
                    if (TextUtils.isEmpty(item.userName))
                        item.userName = getUserId();
                    // The posts-tab count is the number of uploads in UploadLog. With
                    // enableAutoPlay it also counts the files from LansatorFiles, so 3 uploads and 2
                    // files give 5.
                    if (AppConstants.enableAutoPlay) {
                        item.rank = UploadLog.listFyuses(p()).size() +
                                LansatorFiles.listLansatorFiles().size();
                    } else {
                        item.rank = UploadLog.listFyuses(p()).size();
                    }
                    // The gallery count is the length of "entries" minus one, floored at zero.
                    // Five entries give 4; an empty array gives 0, not -1.
                    item.score = Math.max(0, new JSONObject(
                            itemsCall.d().b.s()).
                            getJSONArray("entries").length() - 1);
                    bundle.data.add(item);
                } catch (Exception ex) {
                    bundle.error = ex;
                    AppLog.logVerbose(TAG4, "load from web exception: " + ex.toString());
                }
                return bundle;
            }
        };
        return loader;
    }

    @Override
    public void a(f.o.b.b_2 loader, Object data) {
        onProfileLoaded((Result) data);
    }

    @Override
    public void a(f.o.b.b_2 loader) {

    }

    public void onProfileLoaded(Result<ItemDetails> result) {
        // On success this reads the first element of data, so a successful result must carry at
        // least one item.
        if (result != null && result.isSuccess()) {
            ItemDetails resultProfile = result.data.get(0);
            // A profile whose userName differs from this fragment's user id is dropped, and loader
            // 0 is asked again via x().b. This path does not count against loadRetried, unlike the
            // failure path.
            if (resultProfile != null && resultProfile.userName.equals(getUserId())) {
                this.profile = resultProfile;
            } else {
                x().b(0, null, this);
                return;
            }
            this.loadRetried = false;
            updateActionBar();
            updateTabCounts();

            // The header is bound only after the pager has reported onBound. If the profile
            // arrives first, pagerListener binds it instead, so either order ends with one bind
            // once both are ready.
            if (profileBound)
                bindProfile();

        } else {
            // A failed load is retried only once. loadRetried is cleared on the next success, so a
            // later failure gets one retry again.
            if (!loadRetried) {
                loadRetried = true;
                x().b(0, null, this); // repeat the call
            }
        }
    }

    public final void setCountText(final TextView countView, int count) {
        int titleID = isOwnProfile() ? R.string.m_FOLLOWING_YOU :
                R.string.m_FOLLOWERS;
        String countLabel = a(titleID);
        p();
        countView.setText(ViewUtils.buildSpannedText(countLabel, countLabel, count, " "));
    }

    /**
     * rank feeds the user post tab, score the galleries tab and shares the posts tab. The user
     * post tab exists only on the own profile.
     */
    public final void updateTabCounts() {
        if (i() == null || S() || !M()) {
            return;
        }
        if (userPostTab != null) {
            ViewUtils.setTabTitle(
                    p(), userPostTab,
                    R.string.m_USERCELL_POST,
                    R.string.m_FYUSES,
                    profile.rank);
        }
        ViewUtils.setTabTitle(
                p(), galleriesTab,
                R.string.m_MENU_GALLERY,
                R.string.m_GALLERIES,
                profile.score);
        ViewUtils.setTabTitle(
                p(), postsTab,
                R.string.m_POST,
                R.string.m_POSTS,
                profile.shares);
    }

    public DetailsPagerAdapter.PagerListener pagerListener =
            new DetailsPagerAdapter.PagerListener() {
                @Override
                public void onBound() {
                    // This marks the header views as present. A profile that already arrived from
                    // cache or the loader is bound right away.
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
     * state picks the opening tab state, 0 to 4, as listed in ensureTabFragment.
     */
    public static ProfileFragment newInstance(final String user_id, final String title,
                                              final int state, boolean isOwnProfile) {
        ProfileFragment instance = new ProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_USER_ID, user_id);
        bundle.putString(BUNDLE_TITLE, title);
        bundle.putInt(BUNDLE_STATE, state);
        bundle.putBoolean(BUNDLE_IS_OWN, isOwnProfile);
        instance.k(bundle);
        return instance;
    }

    public SnackbarHelper snackbarMaker = new SnackbarHelper();

    public static void setFollowing(final ProfileFragment profileFragment,
                                    final boolean following) {
        profileFragment.snackbarMaker.dismissCurrent();
        // The follow cache is updated before the request goes out. FollowErrorListener receives
        // the requested state.
        AppController.followCache.setFollowed(profileFragment.getUserId(), following);
        f.w.w.c(profileFragment.getUserId(), following,
                b.b.b.p.b_4, new FollowErrorListener(profileFragment, following));
    }

    public static void selectTab(ProfileFragment profileFragment, TabLayout.Tab tab) {
        profileFragment.showTab(tab);
    }

    public static void refreshFollowButton(ProfileFragment profileFragment, boolean following) {
        profileFragment.updateFollowButton(following);
    }

    public static void upgradeUser(ProfileFragment profileFragment) {
        String userID = profileFragment.getUserId();
        StringResponseListener listener = new StringResponseListener(profileFragment);
        ErrorListener errorListener = new ErrorListener(profileFragment);

        String url = new StringBuilder("https://www.gallery.example/api/1.4/user/upgrade?access_token=")
                .append(AppController.getPhoneNumber())
                .append("&key=").append(ApiCrypto.getApiKey(null))
                .append("&user=").append(userID).toString();

        UserRequest request = new UserRequest(1, url,
                listener, errorListener, userID);
        AppController.instance.addToRequestQueue(request);
    }

    public View.OnClickListener revokeAccessListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(i());
            builder.setMessage(D().getString(R.string.m_REMOVE_ACCESS_MSG))
                    .setCancelable(true)
                    .setTitle(D().getString(R.string.m_REMOVE_ACCESS))
                    .setPositiveButton(Html.fromHtml(new StringBuilder("<b>").
                                    append(D().getString(R.string.m_REMOVE)).
                                    append("<b>").toString()),
                            new DialogInterface.OnClickListener() {
                                // Changes profile.hidden and redraws the action bar before the
                                // request is sent.
                                public void onClick(DialogInterface dialog, int id) {
                                    profile.hidden = false;
                                    updateActionBar();
                                    upgradeUser(ProfileFragment.this);
                                }
                            });
            builder.setNegativeButton(D().getString(R.string.m_CANCEL),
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
            AlertDialog.Builder builder = new AlertDialog.Builder(i());
            builder.setMessage(D().getString(R.string.m_GRANT_ACCESS_MSG))
                    .setTitle(D().getString(R.string.m_GRANT_ACCESS))
                    .setCancelable(true)
                    .setPositiveButton(Html.fromHtml(new StringBuilder("<b>").
                                    append(D().getString(R.string.m_GRANT)).
                                    append("<b>").toString()),
                            new DialogInterface.OnClickListener() {
                                // Changes profile.hidden and redraws the action bar before the
                                // request is sent.
                                public void onClick(DialogInterface dialog, int id) {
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

    public View.OnClickListener moreOptionsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final ItemDetails item = profile;
            final Context context = v.getContext();
            double screenHeight = ViewUtils.getScreenHeight(context);
            // The popup height is 60% of the screen, so a 2000 px screen gives 2000 - 800 = 1200.
            SimplePopupDialog<OwnGalleryItem> popup =
                    new SimplePopupDialog<>(context, (int) (screenHeight - 0.4 * screenHeight),
                            ViewUtils.dpToPx(4.0F));
            popup.setTitleVisible(false);
            popup.recyclerView.setLayoutManager(
                    new LinearLayoutManager(1, false));
            OwnGalleryItem shareItem = new OwnGalleryItem();
            // Row ids tell ProfileActionListener which row was tapped: 3 share, 2 unblock, 1
            // block.
            shareItem.id = 3L;
            shareItem.title = context.getString(R.string.m_SHARE);
            popup.adapter.a(new OwnGalleryItem[]{shareItem});
            // Unblock or block is offered depending on item.locked, never both.
            if (item.locked) {
                OwnGalleryItem unblockItem = new OwnGalleryItem();
                unblockItem.id = 2L;
                unblockItem.title = context.getString(R.string.m_PROFILE_UNBLOCK);
                popup.adapter.a(new OwnGalleryItem[]{unblockItem});
            } else {
                OwnGalleryItem blockItem = new OwnGalleryItem();
                blockItem.id = 1L;
                blockItem.title = context.getString(R.string.m_PROFILE_BLOCK);
                popup.adapter.a(new OwnGalleryItem[]{blockItem});
            }
            popup.adapterConfig.k = false;
            popup.adapterConfig.t = new ProfileActionListener(item, popup);
            popup.setAnimationStyle(R.style.AnimationPopupWindow);
            popup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
            popup.dimBackground();
            popup.clearBackground();
            popup.showCloseButton();
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Dummy event) {
        x().a(0);
    }

    /**
     * These sticky events adjust counts only on the own profile with a loaded profile. Each one
     * changes a single counter and redraws the tab titles.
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
        // Replaces the rank outright instead of stepping it.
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
        // Subtracts event.code in one step, so a code of 3 lowers rank by 3.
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

    /**
     * On the own profile, this asks loader 0 again even when no profile is loaded.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Vacant event) {
        if (!isOwnProfile()) {
            return;
        }
        x().b(0, null, this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Notice event) {
        if (getUserId().equals(event.text)) {
            updateFollowButton(profile.isFollowed());
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("ProfileFragment{").append(getUserId()).append("}").toString();
    }
}
