/*
 * Tests that open an item full screen and check what FullscreenFragment shows. open() builds a
 * bare Host activity, attaches a fresh Navigator to the Host's container, opens the record as a
 * feed row would and runs the main looper so the fragment is in place before it is returned;
 * FullscreenViewerTest reuses it. The first test builds the record from inline JSON and also
 * checks the Light-scheme report dialog; the second uploads items to TestServer and follows the
 * similar button into the related feed.
 */
package app.ui;

import static com.beltevik.lansator.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;

import app.di.Navigator;
import app.model2.LansatorRecord;
import app.share.RowOptions;
import app.ui.callbacks.SimplePopupDialog;
import app.ui.feed.RelatedFeedFragment;
import app.util.ViewUtils;

import com.beltevik.lansator.R;
import com.beltevik.lansator.TestApp;
import com.beltevik.lansator.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** A feed row opens the item full screen, and the details show its owner and description; the similar button. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenFragmentTest {

    /** The screen's host must take its bar options, as TabActivity does. */
    public static class Host extends FragmentActivity implements RowOptions.Callback {
        @Override protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            // The same id is handed to the Navigator in open(), so the opened fragments are placed
            // in this container.
            container.setId(android.R.id.content + 1);
            setContentView(container);
        }

        /**
         * The bar options and flag are ignored; only the callback interface is needed.
         */
        @Override public void onOptionsChanged(RowOptions options) { }
        @Override public void onFlagChanged(boolean flag) { }
    }

    /** Opens the item full screen in a new Host, as a feed row opens it through the Navigator. */
    public static FullscreenFragment open(LansatorRecord record) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Navigator navigator = new Navigator();
        navigator.attachManager(host.getSupportFragmentManager(), android.R.id.content + 1);
        navigator.openLansatorWithItem(record, null);
        // Runs the pending fragment transaction, so currentFragment() returns the opened screen.
        shadowOf(Looper.getMainLooper()).idle();
        return (FullscreenFragment) navigator.currentFragment();
    }

    @Test
    public void feedRowOpensItemWithOwnerAndDescription() throws Exception {
        // org.json accepts the unquoted keys; the record carries the id, owner, description and
        // like count that the asserts read back.
        LansatorRecord record = new LansatorRecord(new JSONObject("{a:'it1',i:1500000000,b:'A red #bike',t:2,k:[100],"
                + "z:{e:'ann',f:'Ann',g:'http://127.0.0.1/none.jpg'},u:3,s:1,'=':[{e:'bob'}],"
                + "fy:{dx:1,dy:0,f:20,cv:0,t:0,fr:0,l:[0,0,10,10],s:[[0,19,0]],m:1,r:0,w:640,h:480}}"));

        // Light mode is set before opening, so the screen and its dialogs are built with the Light
        // theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        FullscreenFragment screen = open(record);
        assertEquals("it1", screen.lansator.lansatorId);
        assertEquals("@ann", ((TextView) screen.findView(R.id.name)).getText().toString());
        assertTrue(((TextView) screen.findView(R.id.description)).getText().toString().contains("A red #bike"));
        assertEquals("3", ((TextView) screen.findView(R.id.activity_like_text)).getText().toString());

        // in Light, the ⋮ popup's Report opens a dialog whose message stands out from its background
        screen.optionsView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((SimplePopupDialog<?>) shadowOf(screen.getActivity().getApplication()).getLatestPopupWindow()).recyclerView.getChildAt(0).performClick();
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        // Luminance runs from 0 to 1, so a gap above 0.5 needs one colour clearly light and the
        // other dark; white text on black gives a gap of 1.
        assertTrue(Math.abs(Color.luminance(((TextView) report.findViewById(android.R.id.message)).getCurrentTextColor())
                - Color.luminance(ViewUtils.resolveThemeColor(report.getContext(), android.R.attr.colorBackgroundFloating))) > 0.5f);
    }

    /** A server item's frame range shows the similar button, which opens the related feed. */
    @Test
    public void similarButtonOpensTheRelatedFeed() throws Exception {
        TestServer.start();
        String token = TestServer.signIn("similar" + System.nanoTime());
        // The magic file gives the uploaded item a frame range; the tween and data files complete
        // the upload.
        String id = TestServer.upload(token, "a red kite over the dunes",
                new String[][]{{"magic", "{\"f\":20,\"s\":[[0,19,0]]}"}, {"tween", "x"}, {"data", "x"}});
        // The second upload is the item the related feed is expected to list.
        String like = TestServer.upload(token, "another red kite");
        TestApp.openAs(token);
        Navigator navigator = TestApp.navigator();
        navigator.openLansatorWithItem(TestServer.details(token, id), null);
        FullscreenFragment screen = (FullscreenFragment) navigator.currentFragment();
        // Both visibility and a click listener are awaited, since the button could be visible
        // before it is wired.
        assertTrue(waitFor(() -> screen.similarButton.getVisibility() == View.VISIBLE && screen.similarButton.hasOnClickListeners()));

        screen.similarButton.performClick();
        // getItems() is null until the related feed loads, so it is checked before streaming over
        // it.
        assertTrue(waitFor(() -> navigator.currentFragment() instanceof RelatedFeedFragment
                && ((RelatedFeedFragment) navigator.currentFragment()).getItems() != null
                && ((RelatedFeedFragment) navigator.currentFragment()).getItems().stream().anyMatch(r -> like.equals(r.lansatorId))));
    }
}
