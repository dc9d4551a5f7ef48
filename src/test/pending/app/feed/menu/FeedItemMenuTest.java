package app.feed.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.di.AppComponent;
import app.di.Navigator;
import app.model2.LansatorRecord;
import app.ui.callbacks.SimplePopupDialog;
import app.ui.feed.VisualMatchFragment;
import app.ui.items.OwnGalleryItem;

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
 * Jobs 6 and 14 against the stand-in server: the echo row of a feed item's menu echoes the item (and a second
 * tap takes the echo back), and the visual match screen lists the items like the one it was opened for.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedItemMenuTest {
    private static final String API = "http://127.0.0.1:" + TestServer.PORT + "/api/";

    private TabActivity activity;
    private Navigator navigator;
    private String token;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    @Test
    public void echoRowEchoesAndTakesBack() throws Exception {
        String id = upload(signIn("echoowner" + System.nanoTime()), "a bridge at dusk");
        openAs(signIn("echoer" + System.nanoTime()));
        LansatorRecord record = details(id);
        boolean[] removed = new boolean[]{true};

        tapRow(record, 4, (updated, isDeletedNow) -> removed[0] = isDeletedNow);
        assertTrue(record.refyusedByMe);
        assertEquals(1, record.echoes);
        assertFalse(removed[0]);
        assertTrue(waitFor(() -> echoCount(id) == 1));

        tapRow(record, 4, (updated, isDeletedNow) -> removed[0] = isDeletedNow);
        assertFalse(record.refyusedByMe);
        assertEquals(0, record.echoes);
        assertTrue(removed[0]);
        assertTrue(waitFor(() -> echoCount(id) == 0));
    }

    @Test
    public void visualMatchListsLikeItems() throws Exception {
        String owner = signIn("matchowner" + System.nanoTime());
        String id = upload(owner, "red lighthouse on the rocks");
        String like = upload(owner, "another red lighthouse");
        openAs(owner);
        navigator.openVisualMatch(details(id));
        assertTrue(waitFor(() -> navigator.currentFragment() instanceof VisualMatchFragment
                && ((VisualMatchFragment) navigator.currentFragment()).getItems() != null
                && ((VisualMatchFragment) navigator.currentFragment()).getItems().stream()
                        .anyMatch(r -> like.equals(r.lansatorId))));
    }

    private void tapRow(LansatorRecord record, long row, OnEchoChangedListener listener) {
        SimplePopupDialog<OwnGalleryItem> menu = new SimplePopupDialog<>(activity, 100, 0);
        OwnGalleryItem item = new OwnGalleryItem();
        item.withIdentifier(row);
        new FeedItemActionListener(null, record, false, navigator, listener, menu)
                .onClick(new View(activity), null, item, 0);
    }

    private int echoCount(String id) {
        try {
            return new JSONObject(get(API + "1.5/data/refyuse/users/" + id + "?access_token=" + token))
                    .getJSONArray("entries").length();
        } catch (Exception e) {
            return -1;
        }
    }

    private LansatorRecord details(String id) throws Exception {
        return new LansatorRecord(new JSONObject(get(API + "1.4/data/details/" + id + "?access_token=" + token)));
    }

    private void openAs(String token) throws Exception {
        this.token = token;
        AppController.userProfile.token = token;
        AppController.userProfile.tokenId = token;
        JSONObject me = new JSONObject(get(API + "1.4/data/profile?access_token=" + token));
        AppController.userProfile.username = me.optString("e", me.optString("username"));
        activity = Robolectric.buildActivity(TabActivity.class).setup().get();
        navigator = ((AppComponent) AppController.componentHolder.getComponent()).factoryProvider.get();
    }

    private static String signIn(String socialId) throws Exception {
        JSONObject r = new JSONObject(post(API + "1.4/auth/signup/google", "glid=" + socialId + "&token=t&email="));
        return r.optString("access_token", r.optString("a"));
    }

    private static String upload(String token, String description) throws Exception {
        String sid = new JSONObject(post(API + "1.4/uploads/session?access_token=" + token,
                "description=" + URLEncoder.encode(description, "UTF-8"))).getString("msg");
        for (String file : new String[]{"magic", "tween", "data"}) {
            post(API + "1.4/uploads/" + file + "?access_token=" + token + "&id=" + sid + "&slice=0&main=1", "x");
        }
        return new JSONObject(post(API + "1.4/uploads/done?access_token=" + token + "&id=" + sid, "")).getString("a");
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

    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }
}
