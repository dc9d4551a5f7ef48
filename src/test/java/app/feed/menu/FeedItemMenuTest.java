/*
 * Each test signs in users whose names end in System.nanoTime(), so tests that share the server
 * never see each other's users. It uploads items through TestServer and then calls openAs, which
 * must come before any use of navigator or row. Menu actions go through tapMenuRow: the row's echo
 * icon opens a popup, and tapLatestMenuRow clicks the popup row whose identifier equals the given
 * action id. The outcome is checked on the server, either through echoCount and gallery, polled
 * with waitFor, or through the latest toast.
 */
package app.feed.menu;

import static com.beltevik.lansator.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.di.Navigator;
import app.ui.FullscreenFragment;
import app.ui.GalleryEditFragment;
import app.ui.callbacks.SimplePopupDialog;
import app.ui.feed.VisualMatchFragment;
import app.ui.feed.BaseFeedFragment;
import app.ui.items.FeedItem;

import com.beltevik.lansator.R;
import com.beltevik.lansator.TestApp;
import com.beltevik.lansator.TestServer;
import com.beltevik.lansator.activities.TabActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Item actions against the stand-in server: the echo row of a feed item's menu echoes the item (and a
 * second tap takes the echo back), and the visual match screen lists the items like the one it was opened for.
 * A row's report reaches the server; remove-from-gallery in a gallery that reuses the home feed's row.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedItemMenuTest {
    /**
     * The activity, navigator and token are all set together by openAs; token is the one used in
     * the server queries made by echoCount, gallery and the details check.
     */
    private TabActivity activity;
    private Navigator navigator;
    private String token;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so the server is up before the first sign-in or upload.
        TestServer.start();
    }

    @Test
    public void echoFromAFeedRowsMenuEchoesAndTakesBack() throws Exception {
        String id = TestServer.upload(TestServer.signIn("echoowner" + System.nanoTime()), "a bridge at dusk");
        openAs(TestServer.signIn("echoer" + System.nanoTime()));
        navigator.selectTab(0);
        assertTrue(waitFor(() -> row(id) != null));

        tapMenuRow(id, 4);
        // The row's label changes as soon as the menu row is tapped, while the server count is
        // polled. A second tap with the same action id resets the label to "" and the count to 0.
        assertEquals("1", row(id).echoText.getText().toString());
        assertTrue(waitFor(() -> echoCount(id) == 1));

        tapMenuRow(id, 4);
        assertEquals("", row(id).echoText.getText().toString());
        assertTrue(waitFor(() -> echoCount(id) == 0));
    }

    @Test
    public void reportFromAFeedRowsMenuReachesTheServer() throws Exception {
        String id = TestServer.upload(TestServer.signIn("reported" + System.nanoTime()), "a wall to report");
        openAs(TestServer.signIn("reporter" + System.nanoTime()));
        navigator.selectTab(0);
        assertTrue(waitFor(() -> row(id) != null));

        tapMenuRow(id, 6);
        String reported = activity.getString(R.string.m_REPORTED_LANSATOR);
        assertTrue(waitFor(() -> reported.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** The gallery is opened after the home feed's row was scrolled away: the gallery reuses it from the shared pool. */
    @Test
    public void addToANewGalleryFromTheMenuThenRemoveFromItInTheGallery() throws Exception {
        String owner = TestServer.signIn("galmenu" + System.nanoTime());
        // The three older uploads give the home feed enough rows that scrolling can push the new
        // item's row off screen.
        for (int i = 0; i < 3; i++) {
            TestServer.upload(owner, "an older harbour " + i);
        }
        String id = TestServer.upload(owner, "a harbour at noon");
        openAs(owner);
        navigator.selectTab(0);
        assertTrue(waitFor(() -> row(id) != null));

        tapMenuRow(id, 2);
        assertTrue(waitFor(() -> navigator.currentFragment() instanceof GalleryEditFragment));
        View edit = navigator.currentFragment().getView();
        ((TextView) edit.findViewById(R.id.name)).setText("Harbour");
        edit.findViewById(R.id.action).performClick();
        // Waits until data/profile lists a gallery titled Harbour whose "f" value is 1; the
        // removal at the end waits for that same value to drop to 0.
        assertTrue(waitFor(() -> gallery("Harbour") != null && gallery("Harbour").optInt("f") == 1));
        assertTrue(waitFor(() -> row(id) != null));
        // Scrolls at most four times, 2000 px each, and stops early once the row is detached.
        // Idling the looper after each scroll lets the RecyclerView recycle the row into the
        // shared pool.
        for (int i = 0; i < 4 && row(id) != null; i++) {
            ((BaseFeedFragment) navigator.currentFragment()).recyclerView.scrollBy(0, 2000);
            ShadowLooper.idleMainLooper();
        }

        // The gallery is opened by its server id, the "i" value of the entry found by title.
        navigator.openCategory(gallery("Harbour").optString("i"), "Harbour", null, null, true, false, false, true);
        assertTrue(waitFor(() -> row(id) != null));
        tapMenuRow(id, 1);
        assertTrue(waitFor(() -> gallery("Harbour").optInt("f") == 0));
    }

    @Test
    public void deleteFromTheItemScreenTakesTheItemOutOfTheFeed() throws Exception {
        String owner = TestServer.signIn("deleter" + System.nanoTime());
        String id = TestServer.upload(owner, "a photo to delete");
        openAs(owner);
        navigator.selectTab(0);
        assertTrue(waitFor(() -> row(id) != null));
        FeedItem.ViewHolder row = row(id);
        // Calls the activity's onBind with the row's view and item, then waits for the item
        // screen, whose options view gets a click listener only once it is ready.
        activity.onBind(row.lansatorView, row.item, null);
        assertTrue(waitFor(() -> navigator.currentFragment() instanceof FullscreenFragment
                && ((FullscreenFragment) navigator.currentFragment()).optionsView.hasOnClickListeners()));

        ((FullscreenFragment) navigator.currentFragment()).optionsView.performClick();
        // Action 5 opens a confirmation dialog; pressing its positive button is what goes on to
        // delete the item.
        tapLatestMenuRow(5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> navigator.currentFragment() instanceof BaseFeedFragment
                && ((BaseFeedFragment) navigator.currentFragment()).getItems() != null && row(id) == null
                && ((BaseFeedFragment) navigator.currentFragment()).getItems().stream().noneMatch(r -> id.equals(r.lansatorId))));
        // A deleted item's details request answers with "success":0, which shows the server
        // removed it and not just the feed.
        assertTrue(TestServer.get(TestServer.API + "data/details/" + id + "?access_token=" + token).contains("\"success\":0"));
    }

    @Test
    public void visualMatchListsLikeItems() throws Exception {
        String owner = TestServer.signIn("matchowner" + System.nanoTime());
        String id = TestServer.upload(owner, "red lighthouse on the rocks");
        String like = TestServer.upload(owner, "another red lighthouse");
        openAs(owner);
        // The screen is opened with the full details record of the first item; the second upload,
        // with a similar description, is the one expected in its results.
        navigator.openVisualMatch(TestServer.details(token, id));
        assertTrue(waitFor(() -> navigator.currentFragment() instanceof VisualMatchFragment
                && ((VisualMatchFragment) navigator.currentFragment()).getItems() != null
                && ((VisualMatchFragment) navigator.currentFragment()).getItems().stream()
                        .anyMatch(r -> like.equals(r.lansatorId))));
    }

    /** Opens the row's menu from its echo icon and taps the menu row with the given action id. */
    private void tapMenuRow(String id, long action) {
        row(id).echoIcon.performClick();
        tapLatestMenuRow(action);
    }

    /**
     * Idles the main looper first so the popup has been shown. Only rows currently attached to the
     * RecyclerView are checked, each mapped to its adapter position. Every matching row is
     * clicked, and if none match nothing is clicked. The final idle runs the click's posted work.
     */
    private void tapLatestMenuRow(long action) {
        ShadowLooper.idleMainLooper();
        SimplePopupDialog<?> menu = (SimplePopupDialog<?>) Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        RecyclerView rows = menu.recyclerView;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (menu.adapter.getAdapterItem(rows.getChildAdapterPosition(rows.getChildAt(i))).getIdentifier() == action) {
                rows.getChildAt(i).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private FeedItem.ViewHolder row(String id) {
        return TestApp.row(navigator, id);
    }

    private int echoCount(String id) {
        try {
            // Counts the entries returned for the item. On any request or parse error it returns
            // -1, which never equals 0 or 1, so a waitFor on those values simply keeps polling.
            return new JSONObject(TestServer.get(TestServer.API.replace("1.4", "1.5") + "data/refyuse/users/" + id
                    + "?access_token=" + token)).getJSONArray("entries").length();
        } catch (Exception e) {
            return -1;
        }
    }

    /** The user's own gallery with this title, as data/profile lists it. */
    private JSONObject gallery(String title) {
        // Returns the first entry whose "t" equals the title, or null if there is none or the
        // request fails. Callers check for null before reading fields.
        try {
            JSONArray galleries = new JSONObject(TestServer.get(TestServer.API + "data/profile?access_token=" + token))
                    .getJSONArray("entries");
            for (int i = 0; i < galleries.length(); i++) {
                if (title.equals(galleries.getJSONObject(i).getString("t"))) {
                    return galleries.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private void openAs(String token) throws Exception {
        // The token is kept so later server queries run as this same user.
        this.token = token;
        activity = TestApp.openAs(token);
        navigator = TestApp.navigator();
    }
}
