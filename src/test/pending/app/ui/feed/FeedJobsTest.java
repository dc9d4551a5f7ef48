package app.ui.feed;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.di.AppComponent;
import app.di.Navigator;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.TestServer;
import com.beltevik.lansator.activities.TabActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs 4, 7, 10, 11, 12 against the stand-in server: the home feed lists the server's items, a hashtag page
 * finds the tagged item, a like shows on the item and in the who-liked list, a gallery's feed lists its
 * item, the explore search finds a user. The server's users and
 * items are made over plain HTTP (sign-in, upload session/files/done); the screens run through
 * TabActivity and the Navigator, as the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {
    private static final String API = "http://127.0.0.1:" + TestServer.PORT + "/api/1.4/";

    private TabActivity activity;
    private Navigator navigator;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    @Test
    public void homeFeedListsServerItems() throws Exception {
        String owner = signIn("feedowner" + System.nanoTime());
        String id = upload(owner, "morning at the lake");
        openAs(signIn("feedreader" + System.nanoTime()));
        navigator.selectTab(0);
        assertTrue(waitFor(() -> listShows(id)));
    }

    @Test
    public void hashtagPageFindsTaggedItem() throws Exception {
        String owner = signIn("tagowner" + System.nanoTime());
        String tagged = upload(owner, "walk in the park #oaktrees");
        openAs(owner);
        navigator.openHashtag("oaktrees");
        assertTrue(waitFor(() -> navigator.currentFragment() instanceof HashFragment && listShows(tagged)));
    }

    @Test
    public void likeShowsInWhoLiked() throws Exception {
        String owner = signIn("likeowner" + System.nanoTime());
        String id = upload(owner, "a tree to like");
        String liker = signIn("liker" + System.nanoTime());
        openAs(liker);
        final boolean[] done = new boolean[1];
        app.api.LansatorApi.likeLansator(id, response -> done[0] = true, error -> done[0] = true);
        assertTrue(waitFor(() -> done[0]));
        navigator.openFeed(id);
        String likerName = AppController.userProfile.username;
        assertTrue(waitFor(() -> navigator.currentFragment() instanceof ActivityListFragment
                && textShown(activity.getWindow().getDecorView(), likerName)));
    }

    @Test
    public void categoryFeedListsGalleryItems() throws Exception {
        String owner = signIn("galowner" + System.nanoTime());
        String id = upload(owner, "leaves in autumn");
        String gallery = new JSONObject(post(API + "user/category/make?access_token=" + owner,
                "title=Autumn&public=1&desc=")).getString("i");
        post(API + "user/category/add?access_token=" + owner, "uid=" + gallery + "&entry=" + id);
        openAs(signIn("galreader" + System.nanoTime()));
        navigator.openCategory(gallery, "Autumn", null, null, false, null, true, true);
        assertTrue(waitFor(() -> navigator.currentFragment() instanceof GalleryFragment && listShows(id)));
    }

    @Test
    public void exploreSearchFindsUser() throws Exception {
        String wanted = usernameOf(signIn("findme" + System.nanoTime()));
        openAs(signIn("searcher" + System.nanoTime()));
        navigator.selectTab(1);
        assertTrue(waitFor(() -> navigator.currentFragment() instanceof app.ui.ExploreFragment));
        app.ui.ExploreFragment explore = (app.ui.ExploreFragment) navigator.currentFragment();
        explore.searchInput.setText(wanted);
        assertTrue(waitFor(() -> explore.searchAdapter.getAdapterItems().stream()
                .anyMatch(row -> wanted.equals(((app.model2.FeedUserItem) row.getModel()).userName))));
    }

    // --- fixture: stand-in users and items over HTTP ---

    private static String usernameOf(String token) throws Exception {
        JSONObject me = new JSONObject(get(API + "data/profile?access_token=" + token));
        return me.optString("e", me.optString("username"));
    }

    private void openAs(String token) throws Exception {
        AppController.userProfile.token = token;
        AppController.userProfile.tokenId = token;
        AppController.userProfile.username = usernameOf(token);
        activity = Robolectric.buildActivity(TabActivity.class).setup().get();
        navigator = ((AppComponent) AppController.componentHolder.getComponent()).factoryProvider.get();
    }

    private static String signIn(String socialId) throws Exception {
        JSONObject r = new JSONObject(post(API + "auth/signup/google", "glid=" + socialId + "&token=t&email="));
        return r.optString("access_token", r.optString("a"));
    }

    private static String upload(String token, String description) throws Exception {
        String sid = new JSONObject(post(API + "uploads/session?access_token=" + token,
                "description=" + URLEncoder.encode(description, "UTF-8"))).getString("msg");
        for (String file : new String[]{"magic", "tween", "data"}) {
            post(API + "uploads/" + file + "?access_token=" + token + "&id=" + sid + "&slice=0&main=1", "x");
        }
        return new JSONObject(post(API + "uploads/done?access_token=" + token + "&id=" + sid, "")).getString("a");
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    // --- what the screen shows ---

    private boolean listShows(String itemId) {
        if (!(navigator.currentFragment() instanceof BaseFeedFragment)) {
            return false;
        }
        java.util.List<app.model2.LansatorRecord> items = ((BaseFeedFragment) navigator.currentFragment()).getItems();
        return items != null && items.stream().anyMatch(r -> itemId.equals(r.lansatorId));
    }

    private static boolean textShown(View view, String text) {
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(text)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (textShown(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }
}
