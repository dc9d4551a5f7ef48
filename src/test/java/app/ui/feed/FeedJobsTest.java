/*
 * Robolectric tests build data through TestServer's HTTP API (uploads, likes, tags, galleries,
 * follows, locations), open TabActivity as a chosen user, steer it through its Navigator and poll
 * with waitFor until the Navigator's current fragment shows what the server holds. Users, tags and
 * titles carry System.nanoTime suffixes, so tests that share one server do not see each other's
 * data. The helpers read the current state of the screen: record finds a loaded item in the shown
 * BaseFeedFragment, row and tile find its views, and textShown searches a view tree for text.
 * openAs resets ExploreFragment.fetching and must run before the activity and navigator fields are
 * used.
 */
package app.ui.feed;

import static com.beltevik.lansator.TestApp.usernameOf;
import static com.beltevik.lansator.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.di.Navigator;
import app.model2.FeedUserItem;
import app.model2.LansatorRecord;
import app.model2.LocationInfo;
import app.ui.ExploreFragment;
import app.ui.ExploreFriendsFragment;
import app.ui.FullscreenFragment;
import app.ui.explore.GalleryTabItem;
import app.ui.items.FeedItem;
import app.ui.items.LansatorItem;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TestApp;
import com.beltevik.lansator.TestServer;
import com.beltevik.lansator.activities.TabActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Against the stand-in server, through TabActivity and its Navigator: the home feed, a hashtag search,
 * a gallery's feed, the nearby feed, a like from a feed row and the who-liked list, explore (carousel, user search, find friends).
 * A featured channel's tile in explore (its count icon drawn), and its feed; a failed pull to refresh in explore; explore's trending and popular feeds (their headers).
 */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {
    /**
     * Set by openAs; each test calls it, directly or through openExplore, before touching either
     * field.
     */
    private TabActivity activity;
    private Navigator navigator;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    @Test
    public void homeFeedListsServerItems() throws Exception {
        // The item belongs to one user and is read by another, so it reaches the home feed from
        // the server and not from the reader's own uploads.
        String id = TestServer.upload(TestServer.signIn("home" + System.nanoTime()), "morning at the lake");
        openAs(TestServer.signIn("reader" + System.nanoTime()));
        navigator.selectTab(0);
        assertTrue(waitFor(() -> record(id) != null));
    }

    @Test
    public void hashtagSearchInExploreOpensTheTagsFeed() throws Exception {
        String owner = TestServer.signIn("tag" + System.nanoTime());
        // The suffix is nanoTime modulo 10^6, so each run searches a tag no earlier upload
        // carries.
        String tag = "oak" + System.nanoTime() % 1000000;
        String tagged = TestServer.upload(owner, "walk in the park #" + tag);
        // The untagged upload must stay out of the tag feed, which the size check of 1 relies on.
        TestServer.upload(owner, "an untagged walk");
        ExploreFragment explore = openExplore(owner);
        explore.searchInput.performClick();
        // The second search tab is the one whose results open a HashFragment.
        explore.searchTabs.getTabAt(1).select();
        explore.searchInput.setText(tag);
        assertTrue(waitFor(() -> textShown(explore.searchList, tag)));
        // Tapping the first result opens that tag's feed.
        explore.searchList.getChildAt(0).performClick();
        assertTrue(waitFor(() -> navigator.currentFragment() instanceof HashFragment && record(tagged) != null));
        assertEquals(1, ((HashFragment) navigator.currentFragment()).getItems().size());
    }

    @Test
    public void categoryFeedListsItsGallerysItems() throws Exception {
        String owner = TestServer.signIn("gal" + System.nanoTime());
        String id = TestServer.upload(owner, "leaves in autumn");
        String gallery = galleryWith(owner, "Autumn", id);
        openAs(TestServer.signIn("galreader" + System.nanoTime()));
        navigator.openCategory(gallery, "Autumn", null, null, false, null, true, true);
        assertTrue(waitFor(() -> navigator.currentFragment() instanceof GalleryFragment && record(id) != null));
        // The gallery holds only the one item added by galleryWith.
        assertEquals(1, ((GalleryFragment) navigator.currentFragment()).getItems().size());
    }

    @Test
    public void nearbyFeedListsItemsWithinItsRadiusOnly() throws Exception {
        String owner = TestServer.signIn("place" + System.nanoTime());
        // The latitude is 10 plus nanoTime modulo 1000 over 100, so a time ending in 437 gives
        // 14.37, a fresh spot on each run.
        double lat = 10 + System.nanoTime() % 1000 / 100.0;
        String near = TestServer.upload(owner, "by the pier");
        String far = TestServer.upload(owner, "half a degree north");
        // near sits 0.01° (about 1.1 km) north of the search point and far sits 0.5° (about 55 km)
        // north, both at longitude 20.
        TestServer.post(TestServer.API + "data/edit?access_token=" + owner, "uid=" + near + "&lat=" + (lat + 0.01) + "&lon=20");
        TestServer.post(TestServer.API + "data/edit?access_token=" + owner, "uid=" + far + "&lat=" + (lat + 0.5) + "&lon=20");
        openAs(owner);
        LocationInfo here = new LocationInfo();
        here.latitude = lat;
        here.longitude = 20;
        navigator.openNearby(here);
        assertTrue(waitFor(() -> navigator.currentFragment() instanceof NearbyFeedFragment && record(near) != null));
        // far is checked only once near has loaded, so its absence means it was filtered out
        // rather than not yet fetched.
        assertEquals(null, record(far));
    }

    @Test
    public void likeFromAFeedRowShowsOnTheItemAndInWhoLiked() throws Exception {
        String owner = TestServer.signIn("liked" + System.nanoTime());
        String id = TestServer.upload(owner, "a tree to like");
        String liker = TestServer.signIn("liker" + System.nanoTime());
        openAs(liker);
        navigator.selectTab(0);
        assertTrue(waitFor(() -> row(id) != null));
        row(id).likeIcon.performClick();
        // Idling applies the local update, so likedByMe and the count of "1" are checked before
        // the server is, and details then confirms the server recorded the like.
        ShadowLooper.idleMainLooper();
        assertTrue(record(id).likedByMe);
        assertEquals("1", row(id).likeText.getText().toString());
        assertTrue(waitFor(() -> details(owner, id).likes == 1));

        navigator.showLikes(id);
        // The profile stored by openAs holds the liker's name, which must appear in the who-liked
        // list.
        String likerName = AppController.userProfile.username;
        assertTrue(waitFor(() -> navigator.currentFragment() instanceof ActivityListFragment
                && textShown(navigator.currentFragment().getView(), likerName)));
    }

    /** A tap on a row's picture opens the item, whose picture a double tap leaves; both rows alike. */
    @Test
    @Config(qualifiers = "h1400dp")
    public void aTapOnARowsPictureOpensTheItemAndADoubleTapOnItsPictureGoesBack() throws Exception {
        // The h1400dp qualifier makes the screen 1400dp tall, so row() can find holders for both
        // rows without scrolling.
        String owner = TestServer.signIn("tapped" + System.nanoTime());
        String first = TestServer.upload(owner, "a boat to open");
        String second = TestServer.upload(owner, "a bridge to open");
        openAs(TestServer.signIn("tapper" + System.nanoTime()));
        navigator.selectTab(0);
        for (String id : new String[]{first, second}) {
            // Tapping waits until the picture has replaced its placeholder.
            assertTrue(waitFor(() -> row(id) != null && row(id).lansatorView.isPlaceHolderHidden()));
            TestApp.tap(row(id).lansatorView, SystemClock.uptimeMillis());
            // the tap is confirmed once no second one follows
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
            assertTrue(waitFor(() -> navigator.currentFragment() instanceof FullscreenFragment
                    && id.equals(((FullscreenFragment) navigator.currentFragment()).lansator.lansatorId)));
            // A double tap on the full-screen picture must go back to a feed fragment before the
            // next row is tried.
            doubleTap(((FullscreenFragment) navigator.currentFragment()).lansatorView);
            assertTrue(waitFor(() -> navigator.currentFragment() instanceof BaseFeedFragment));
        }
    }

    /** A double tap on a row's picture likes the item and shows the heart for a moment; on a liked row it does nothing. */
    @Test
    public void aDoubleTapOnARowsPictureLikesTheItemUnderAPassingHeart() throws Exception {
        String owner = TestServer.signIn("hearted" + System.nanoTime());
        String id = TestServer.upload(owner, "a kite to like");
        openAs(TestServer.signIn("hearter" + System.nanoTime()));
        navigator.selectTab(0);
        assertTrue(waitFor(() -> row(id) != null));
        FeedItem.ViewHolder row = row(id);
        doubleTap(row.lansatorView);
        // The heart shows right after the double tap and is gone one simulated second later.
        assertEquals(View.VISIBLE, row.likeOverlayContainer.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, row.likeOverlayContainer.getVisibility());
        assertTrue(waitFor(() -> details(owner, id).likes == 1));

        // A second double tap on the now-liked row must neither show the heart nor undo the like.
        doubleTap(row(id).lansatorView);
        assertEquals(View.GONE, row(id).likeOverlayContainer.getVisibility());
        assertTrue(record(id).likedByMe);
    }

    @Test
    public void exploreShowsTheNewestItemsAndFindsAUserByName() throws Exception {
        String other = TestServer.signIn("findme" + System.nanoTime());
        // The name under which the user search must find the other user.
        String wanted = usernameOf(other);
        TestServer.upload(other, "the newest boat");
        ExploreFragment explore = openExplore(TestServer.signIn("searcher" + System.nanoTime()));
        // The newest upload must be the first carousel entry, both in the model and as text drawn
        // in the pager.
        assertTrue(waitFor(() -> explore.carouselItems.size() > 0 && explore.carouselPager.getCurrentItem() == 0
                && "the newest boat".equals(explore.carouselItems.get(0).desc) && textShown(explore.carouselPager, "the newest boat")));

        explore.searchInput.performClick();
        explore.searchInput.setText(wanted);
        // The result rows hold FeedUserItem models, matched on userName.
        assertTrue(waitFor(() -> explore.searchAdapter.getAdapterItems().stream()
                .anyMatch(row -> wanted.equals(((FeedUserItem) row.getModel()).userName))));
    }

    @Test
    public void aPullToRefreshInExploreThatFailsStopsTheSpinner() throws Exception {
        ExploreFragment explore = openExplore(TestServer.signIn("offline" + System.nanoTime()));
        // Waits for explore's first load to end, so the refresh below starts a new fetch.
        assertTrue(waitFor(() -> !ExploreFragment.fetching));
        // A queue with no cache whose network throws NoConnectionError, so every request fails.
        RequestQueue offline = new RequestQueue(new NoCache(), request -> { throw new NoConnectionError(); });
        offline.start();
        // Swaps it into AppController's private requestQueue field so the refresh's request goes
        // through it.
        ReflectionHelpers.setField(AppController.instance, "requestQueue", offline);
        // Sets the spinner as a swipe would, then starts the refresh by hand.
        explore.swipeRefresh.setRefreshing(true);
        explore.onRefresh();
        // The failed fetch must show the issues view and stop the spinner.
        assertTrue(waitFor(() -> explore.rootView.findViewById(R.id.issues).getVisibility() == View.VISIBLE));
        assertFalse(explore.swipeRefresh.isRefreshing());
        // Stops the failing queue's dispatcher threads.
        offline.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void exploreListsAFeaturedChannelAndOpensItsFeed() throws Exception {
        String owner = TestServer.signIn("chan" + System.nanoTime());
        String id = TestServer.upload(owner, "gulls over the pier");
        String gallery = galleryWith(owner, "Gulls", id);
        String fan = TestServer.signIn("chanfan" + System.nanoTime());
        // a subscriber makes the channel featured, and Explore lists the featured ones
        TestServer.post(TestServer.API + "channels/set?access_token=" + fan, "uid=" + gallery + "&gal=1");
        ExploreFragment explore = openExplore(fan);
        // Waits until the featured list from the server includes the new gallery.
        assertTrue(waitFor(() -> explore.exploreAdapter.getModels().stream().anyMatch(c -> gallery.equals(c.uid))));
        // tile() only scans attached children, so the list is scrolled to its end to lay out the
        // new tile.
        explore.exploreList.scrollToPosition(explore.exploreList.getAdapter().getItemCount() - 1);
        assertTrue(waitFor(() -> tile(explore, "Gulls") != null));
        // the tile's item count icon is drawn in the theme's overlay text colour, not transparent
        Drawable count = ((LansatorItem.LansatorViewHolder) explore.exploreList.getChildViewHolder(tile(explore, "Gulls"))).leftBadgeIcon.getDrawable();
        // The icon is drawn into a 24 × 24 bitmap; an alpha of 255 at the centre pixel (12, 12)
        // means fully opaque.
        Bitmap drawn = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        count.setBounds(0, 0, 24, 24);
        count.draw(new Canvas(drawn));
        assertEquals(255, Color.alpha(drawn.getPixel(12, 12)));

        tile(explore, "Gulls").performClick();
        assertTrue(waitFor(() -> navigator.currentFragment() instanceof GalleryFragment && record(id) != null));
    }

    @Test
    public void trendingAndPopularInExploreListTheNewestAndTheMostLikedItems() throws Exception {
        String owner = TestServer.signIn("pop" + System.nanoTime());
        String liked = TestServer.upload(owner, "a much liked lighthouse");
        String newest = TestServer.upload(owner, "the latest dune");
        String fan = TestServer.signIn("popfan" + System.nanoTime());
        // Likes from both users give the first upload two likes, while the later upload is the
        // newest and has none.
        for (String token : new String[]{owner, fan}) {
            TestServer.post(TestServer.API + "data/like?access_token=" + token, "uid=" + liked);
        }
        ExploreFragment explore = openExplore(fan);
        // The recent header opens a gallery feed, which must list the newest upload first.
        explore.headerView.findViewById(R.id.recent).performClick();
        assertTrue(waitFor(() -> firstItem().equals(newest) && headerCounted()));

        navigator.popBackStack();
        // After going back, explore's header is awaited again before popular is pressed.
        assertTrue(waitFor(() -> navigator.currentFragment() == explore && explore.headerView != null));
        explore.headerView.findViewById(R.id.popular).performClick();
        assertTrue(waitFor(() -> firstItem().equals(liked) && headerCounted()));
    }

    /** Whether the shown gallery feed's header counts its items (from data/category/info). */
    private boolean headerCounted() {
        // The shown feed's section adapter holds the count header at position 1.
        GalleryTabItem count = (GalleryTabItem) ((GalleryFragment) navigator.currentFragment()).sectionAdapter.getAdapterItem(1);
        // A count above 1 and a non-empty second label mean the header has been filled from the
        // server.
        return count.count > 1 && !count.secondLabel.isEmpty();
    }

    /** The id of the first item in the shown gallery feed, or "". */
    private String firstItem() {
        // While the feed is still opening, the current fragment is not a GalleryFragment, so "" is
        // returned and the equals check in waitFor keeps failing.
        List<LansatorRecord> items = navigator.currentFragment() instanceof GalleryFragment
                ? ((GalleryFragment) navigator.currentFragment()).getItems() : null;
        return items == null || items.isEmpty() ? "" : items.get(0).lansatorId;
    }

    /** The drawn channel tile with this title, or null. */
    private static View tile(ExploreFragment explore, String title) {
        // Only attached child views are scanned, so a tile scrolled off screen is not found.
        for (int i = 0; i < explore.exploreList.getChildCount(); i++) {
            View child = explore.exploreList.getChildAt(i);
            if (explore.exploreList.getChildViewHolder(child) instanceof LansatorItem.LansatorViewHolder
                    && title.equals(String.valueOf(((LansatorItem.LansatorViewHolder) explore.exploreList.getChildViewHolder(child)).titleView.getText()))) {
                return child;
            }
        }
        return null;
    }

    @Test
    public void findFriendsFromExploreSuggestsAUserWhoFollowsYou() throws Exception {
        String me = TestServer.signIn("friendly" + System.nanoTime());
        String fan = TestServer.signIn("fan" + System.nanoTime());
        String fanName = usernameOf(fan);
        // The fan follows me, which is what should make the fan show up as a suggestion.
        TestServer.post(TestServer.API + "user/subscriptionforeign?access_token=" + fan, "user=" + usernameOf(me) + "&subscribe=1");
        openExplore(me);
        // The tab screen's left button opens ExploreFriendsFragment from explore.
        activity.leftButton.performClick();
        assertTrue(waitFor(() -> navigator.currentFragment() instanceof ExploreFriendsFragment
                && textShown(navigator.currentFragment().getView(), fanName)));
    }

    /**
     * Rethrows checked exceptions unchecked, so the lambdas passed to waitFor can call it.
     */
    private static LansatorRecord details(String token, String id) {
        try {
            return TestServer.details(token, id);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** As LoginActivity.onProfile leaves it: the profile stored, then the main screen. */
    /** Opens the tab screen as this user on the Explore tab. */
    private ExploreFragment openExplore(String token) throws Exception {
        openAs(token);
        // Tab 1 of the tab screen is Explore.
        navigator.selectTab(1);
        assertTrue(waitFor(() -> navigator.currentFragment() instanceof ExploreFragment));
        return (ExploreFragment) navigator.currentFragment();
    }

    /** A public gallery of this owner's with this title, holding the item; returns its uid. */
    private static String galleryWith(String owner, String title, String id) throws Exception {
        // The "i" field of the make reply is the new gallery's uid, which the add call then uses.
        String gallery = new JSONObject(TestServer.post(TestServer.API + "user/category/make?access_token=" + owner,
                "title=" + title + "&public=1&desc=")).getString("i");
        TestServer.post(TestServer.API + "user/category/add?access_token=" + owner, "uid=" + gallery + "&entry=" + id);
        return gallery;
    }

    private void openAs(String token) throws Exception {
        // an explore fetch an earlier test left unanswered would hold back this one's
        ExploreFragment.fetching = false;
        // TestApp.openAs opens the tab screen as this user; the navigator is read from TestApp
        // only after that.
        activity = TestApp.openAs(token);
        navigator = TestApp.navigator();
    }

    /** Two taps 150 ms apart. */
    private void doubleTap(View view) {
        // The clock moves forward 150 ms between the taps, so the second tap's event time and the
        // clock agree.
        long t = SystemClock.uptimeMillis();
        TestApp.tap(view, t);
        SystemClock.setCurrentTimeMillis(t + 150);
        TestApp.tap(view, t + 150);
    }

    private LansatorRecord record(String id) {
        // Returns null unless a feed fragment is shown, or while its items are still null.
        if (!(navigator.currentFragment() instanceof BaseFeedFragment)) {
            return null;
        }
        List<LansatorRecord> items = ((BaseFeedFragment) navigator.currentFragment()).getItems();
        return items == null ? null : items.stream().filter(r -> id.equals(r.lansatorId)).findFirst().orElse(null);
    }

    private FeedItem.ViewHolder row(String id) {
        return TestApp.row(navigator, id);
    }

    /**
     * A depth-first walk that matches any TextView whose text contains the given text as a
     * substring.
     */
    private static boolean textShown(View view, String text) {
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (textShown(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
