/*
 * Keeps one root fragment for each tab, cached in tabFragments and reused, while the screens
 * opened on top go through showFragment with back stack entries. Switching tabs first pops the
 * whole back stack. Every transaction is dropped when no manager is attached or its state is
 * saved, and otherwise runs at once, so currentFragment and fragmentCount reflect it right after
 * the call. attachManager must be called before anything is shown. openUrl routes links of the own
 * hosts to the item, user or gallery screens and hands any other URL to an outside activity.
 */
package app.di;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.gallery.ProfileFragment;
import app.lansator.editor.share.EnhanceShareFragment;
import app.model2.FeedUserItem;
import app.model2.GalleryItem;
import app.model2.LansatorRecord;
import app.model2.LocationInfo;
import app.settings.AdvancedSettingsFragment;
import app.settings.PreferencesFragment;
import app.settings.ProfileSettingsFragment;
import app.ui.ExploreFragment;
import app.ui.ExploreFriendsFragment;
import app.ui.FullscreenFragment;
import app.ui.LocalLansatorPreviewFragment;
import app.ui.activity.ActivityTabFragment;
import app.ui.callbacks.WebViewFragment;
import app.ui.feed.ActivityListFragment;
import app.ui.feed.GalleryFragment;
import app.ui.feed.HashFragment;
import app.ui.feed.LiveWallpaperFeedFragment;
import app.ui.feed.NearbyFeedFragment;
import app.ui.feed.RelatedFeedFragment;
import app.ui.feed.VisualMatchFragment;

import com.beltevik.lansator.AppController;

/**
 * Swaps the screens of TabActivity (and of the fragments that host their own tabs) in one
 * container: a root fragment for each of the five tabs, and the screens opened on top of it on
 * the back stack.
 */
public class Navigator {

    /**
     * Tabs are indexed 0 to 4, and selectTab returns false for any other index.
     */
    public static final int TAB_COUNT = 5;

    public FragmentManager fragmentManager;
    public int containerId;
    private final Fragment[] tabFragments = new Fragment[TAB_COUNT];
    /**
     * -1 means no tab is selected, both at start and after resetTabs. In that state
     * replaceTabFragment shows the fragment without caching it.
     */
    private int currentTab = -1;

    public void attachManager(FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    /** Shows the root of a tab: home feed, explore, camera, activity, own profile. */
    public boolean selectTab(int index) {
        if (index < 0 || index >= TAB_COUNT) {
            return false;
        }
        clearBackStack();
        // A cached root is reused, so its view state survives tab switches. Only the profile tab
        // is rebuilt, and only when isStale sees that the signed-in gallery key or display name
        // changed. For example, with the cached profile titled A and the display name now B, a new
        // ProfileFragment replaces it.
        if (tabFragments[index] == null || isStale(index)) {
            tabFragments[index] = createTabFragment(index);
        }
        currentTab = index;
        showFragment(tabFragments[index]);
        return true;
    }

    private Fragment createTabFragment(int index) {
        switch (index) {
            case 0: return new LiveWallpaperFeedFragment();
            case 1: return new ExploreFragment();
            case 2: return cameraFragment();
            case 3: return new ActivityTabFragment();
            // Index 4 lands here, because selectTab has already rejected every index outside 0 to
            // 4.
            default:
                return ProfileFragment.newInstance(AppController.instance.getGalleryKey(),
                        AppController.userProfile.displayName, 0, true);
        }
    }

    /** The own profile's tab shows another user name or full name than the own one, which Edit profile changed since. */
    private boolean isStale(int index) {
        // The check is true only for index 4, so other tabs and -1 are never stale. The display
        // name is compared with TextUtils.equals, so a null name on both sides counts as
        // unchanged.
        return index == 4 && tabFragments[4] instanceof ProfileFragment
                && (!AppController.instance.getGalleryKey().equals(((ProfileFragment) tabFragments[4]).getUserId())
                || !android.text.TextUtils.equals(AppController.userProfile.displayName, ((ProfileFragment) tabFragments[4]).getTitle()));
    }

    /** The camera tab's fragment (the camera part, written in Kotlin, is made by class name). */
    public Fragment cameraFragment() {
        // FragmentFactory builds the fragment from its class name through a public no-argument
        // constructor. fragmentManager must already be attached.
        return fragmentManager.getFragmentFactory().instantiate(AppController.instance.getClassLoader(), "app.camera.CameraFragment");
    }

    public void resetTabs() {
        clearBackStack();
        for (int i = 0; i < TAB_COUNT; i++) {
            tabFragments[i] = null;
        }
        currentTab = -1;
    }

    /** Puts another fragment at the root of the current tab. */
    public void replaceTabFragment(Fragment fragment) {
        // The back stack is cleared first, so the new root is not shown underneath earlier
        // screens.
        clearBackStack();
        if (currentTab >= 0) {
            tabFragments[currentTab] = fragment;
        }
        showFragment(fragment);
    }

    public Fragment currentFragment() {
        return fragmentManager == null ? null : fragmentManager.findFragmentById(containerId);
    }

    public int fragmentCount() {
        return fragmentManager == null ? 0 : fragmentManager.getBackStackEntryCount();
    }

    public boolean popBackStack() {
        if (fragmentCount() == 0) {
            return false;
        }
        // After returning to the tab root, the root is rebuilt if the profile changed in the
        // meantime. For example, openEditProfile from tab 4, then a saved new name, then back:
        // fragmentCount drops to 0, isStale is true, and selectTab(4) creates a fresh
        // ProfileFragment.
        fragmentManager.popBackStackImmediate();
        if (fragmentCount() == 0 && isStale(currentTab)) {
            selectTab(currentTab);
        }
        return true;
    }

    public void back() {
        popBackStack();
    }

    public void close() {
        popBackStack();
    }

    private void clearBackStack() {
        if (fragmentCount() > 0) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry at once.
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /** Shows a fragment in the container without a back stack entry. */
    public void showFragment(Fragment fragment) {
        // Committing after the state is saved would throw IllegalStateException, so the call is
        // dropped instead, with nothing queued for later.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        fragmentManager.beginTransaction().replace(containerId, fragment).commit();
        fragmentManager.executePendingTransactions();
    }

    /** Opens a screen on top of the current one; back returns to it when addToBackStack is set. */
    public void showFragment(Fragment fragment, boolean addToBackStack, boolean animate) {
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (animate) {
            transaction.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        transaction.replace(containerId, fragment);
        if (addToBackStack) {
            // The back stack entry is named after the fragment's simple class name.
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        transaction.commit();
        fragmentManager.executePendingTransactions();
    }

    /** The dialog shown last through showDialog; its owner clears it when it closes. */
    public DialogFragment activeDialog;

    public void showDialog(DialogFragment dialog) {
        // The dialog is neither shown nor remembered as activeDialog when it cannot be committed.
        if (fragmentManager != null && !fragmentManager.isStateSaved()) {
            activeDialog = dialog;
            dialog.show(fragmentManager, dialog.getClass().getSimpleName());
        }
    }

    /**
     * Every screen opened through this helper is added to the back stack with the open animation.
     * Its arguments are set before the transaction.
     */
    private void open(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        showFragment(fragment, true, true);
    }

    // --- links ---

    /**
     * Opens the app's own links (viewer://media.example/v/id, https://[www.]share.example/v|u|c/…);
     * any other URL, another host's /v|u|c/ path too, goes to the browser.
     */
    public void openUrl(String url, boolean fromLink) {
        Uri uri = Uri.parse(url);
        java.util.List<String> segments = uri.getPathSegments();
        boolean own = uri.getHost() != null && uri.getHost().matches("(www\\.)?share\\.example|media\\.example");
        if (own && segments.size() >= 2) {
            String id = segments.get(1);
            // An own link with an unknown first segment falls through to the checks below.
            switch (segments.get(0)) {
                case "v": openLansatorById(id); return;
                case "u": openUser(id, null); return;
                case "c": openCategory(id, null, null, null, null, null, null, true); return;
            }
        }
        if (own && uri.getPath() != null && uri.getPath().matches("/[vuc]/.+")) {
            return; // an own link with an empty name or id: handed out again, it would come back here
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is needed because the activity is started from the application rather than from
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppController.instance.startActivity(intent);
    }

    public void openUrlString(String url) {
        openUrl(url, false);
    }

    public void openDeepLink(String url) {
        openUrl(url, true);
    }

    public void openWebPage(String url, String title) {
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        open(new WebViewFragment(), args);
    }

    // --- feeds ---

    public void openHashtag(String tag) {
        Bundle args = new Bundle();
        args.putString("BUNDLE_HASH", tag);
        open(new HashFragment(), args);
    }

    public void openCategory(String uid, String title, String description, String thumb, Boolean isOwn,
                             Boolean showHeader, Boolean isSubscribeable, Boolean isPublic) {
        showFragment(GalleryFragment.newInstance(uid, title, description, thumb, isOwn, showHeader,
                isSubscribeable, isPublic), true, true);
    }

    /** The gallery edit screen (a new one with createMode); the edited gallery goes to callback. */
    public void openGalleryItem(GalleryItem gallery, String lansatorId, boolean createMode,
                                app.share.ItemSelectListener callback) {
        Bundle args = new Bundle();
        args.putSerializable("galleryItem", gallery);
        app.ui.GalleryEditFragment fragment = new app.ui.GalleryEditFragment();
        fragment.setArguments(args);
        fragment.isCreateMode = createMode;
        fragment.setCallback(callback);
        showFragment(fragment, true, false);
    }

    public void openNearby(LocationInfo location) {
        Bundle args = new Bundle();
        // The coordinates are passed as strings, and the radius is fixed at 10.
        args.putString("BUNDLE_LAT", String.valueOf(location.latitude));
        args.putString("BUNDLE_LNG", String.valueOf(location.longitude));
        args.putInt("BUNDLE_RAD", 10);
        open(new NearbyFeedFragment(), args);
    }

    public void openVisualMatch(LansatorRecord record) {
        Bundle args = new Bundle();
        args.putSerializable("lansator", record);
        open(new VisualMatchFragment(), args);
    }

    public void openSimilar(String lansatorId) {
        Bundle args = new Bundle();
        args.putString("BUNDLE_LANSATOR", lansatorId);
        open(new RelatedFeedFragment(), args);
    }

    /** Who liked and echoed an item. */
    public void openFeed(String lansatorId) {
        // The second argument picks the list: 0 here, 1 for showLikes and 2 for showEchoes.
        showFragment(ActivityListFragment.newInstance(lansatorId, 0), true, true);
    }

    public void showLikes(String lansatorId) {
        showFragment(ActivityListFragment.newInstance(lansatorId, 1), true, true);
    }

    public void showEchoes(String lansatorId) {
        showFragment(ActivityListFragment.newInstance(lansatorId, 2), true, true);
    }

    // --- users ---

    public void openUser(String userName, String displayName) {
        // The profile is marked as the user's own when the name equals the signed-in gallery key.
        // A null name is treated as another user.
        boolean own = userName != null && userName.equals(AppController.instance.getGalleryKey());
        showFragment(ProfileFragment.newInstance(userName, displayName, 0, own), true, true);
    }

    public void openUser(FeedUserItem user) {
        openUser(user.userName, user.displayName);
    }

    public void openProfile(FeedUserItem user) {
        openUser(user);
    }

    public void openHistoryEntry(FeedUserItem user) {
        openUser(user);
    }

    /** Find friends: the suggested users. */
    public void openFindFriends() {
        showFragment(new ExploreFriendsFragment(), true, true);
    }

    public void openActivityFeed() {
        showFragment(new ActivityTabFragment(), true, true);
    }

    // --- items ---

    public void openLansator(String lansatorId) {
        openLansatorById(lansatorId);
    }

    public void openLansatorById(String lansatorId) {
        Bundle args = new Bundle();
        args.putString("LANSATOR_ID", lansatorId);
        open(new FullscreenFragment(), args);
    }

    public void openLansatorWithItem(LansatorRecord record, GalleryItem galleryItem) {
        Bundle args = new Bundle();
        args.putSerializable("LANSATOR_DESCRIPTOR", record);
        // The gallery item is added only when one is given.
        if (galleryItem != null) {
            args.putSerializable("FULL_FEED_GALLERY_ITEM", galleryItem);
        }
        open(new FullscreenFragment(), args);
    }

    /** An item of a gallery (or of an activity entry), opened by id. */
    public void openLansatorDetails(String lansatorId, String title, String galleryUid, String description,
                                    Boolean isOwn, Boolean showHeader, Boolean isSubscribeable, Boolean isPublic) {
        openLansatorById(lansatorId);
    }

    public void openLocalLansator(String path) {
        Bundle args = new Bundle();
        args.putString("BUNDLE_LOCAL_LANSATOR", path);
        open(new LocalLansatorPreviewFragment(), args);
    }

    public void openLocalLansatorDetail(String path, String source, boolean animateDone) {
        Bundle args = new Bundle();
        args.putString("BUNDLE_LOCAL_LANSATOR", path);
        // EnhanceShareFragment serves both local and remote items, and BUNDLE_STATE tells them
        // apart: 1 for a local path here, 3 for a remote record in openEditor.
        args.putInt("BUNDLE_STATE", 1);
        args.putBoolean("BUNDLE_ANIMATE_DONE", animateDone);
        open(new EnhanceShareFragment(), args);
    }

    public void openEditor(LansatorRecord record, String path) {
        Bundle args = new Bundle();
        args.putSerializable("BUNDLE_REMOTE_LANSATOR", record);
        args.putInt("BUNDLE_STATE", 3);
        open(new EnhanceShareFragment(), args);
    }

    // --- settings ---

    /** The settings screen. */
    public void openSettings() {
        showFragment(new PreferencesFragment(), true, true);
    }

    /** Edit the own profile. */
    public void openEditProfile(boolean animate) {
        showFragment(new ProfileSettingsFragment(), true, animate);
    }

    public void openAdvancedSettings() {
        showFragment(new AdvancedSettingsFragment(), true, true);
    }

    // --- sharing ---

    /** Place search near the coordinates; the picked venue (or cancel) goes to the listener. */
    public void searchVenues(double latitude, double longitude, app.share.VenueListener listener) {
        app.location.providers.VenueSearchFragment fragment = new app.location.providers.VenueSearchFragment();
        Bundle args = new Bundle();
        args.putString("latitude", Double.toString(latitude));
        args.putString("longitude", Double.toString(longitude));
        open(fragment, args);
        fragment.listener = listener;
    }

    /** An upload has started (progress in percent): the home feed, where the item will show, comes up. */
    public void setProgress(int progress) {
        // selectTab also clears the back stack, so the home feed root comes up on its own.
        selectTab(0);
    }
}
