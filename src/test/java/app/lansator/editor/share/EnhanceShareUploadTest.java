/*
 * Robolectric tests of EnhanceShareFragment, the screen a local capture opens into for posting.
 * They cover applying the Bukowski tone, keeping a tone strength changed after a confirm, posting
 * and finding the item in the home feed, and handing a picked share target the posted item's link.
 * Each test signs in, makes a capture with LocalCapture, opens TabActivity and has its navigator
 * open the capture. It then polls fragment state through the local waitFor and checks the server
 * through TestServer. openWithBukowski and bukowski are the shared steps for reaching and picking
 * the tone.
 */
package app.lansator.editor.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import app.config.AppConstants;
import app.ui.feed.LiveWallpaperFeedFragment;
import app.ui.filter.tone.FilterItem;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.LocalCapture;
import com.beltevik.lansator.TestApp;
import com.beltevik.lansator.TestServer;
import com.beltevik.lansator.activities.TabActivity;
import com.beltevik.sdk.common.ext.filter.BukowskiToneCurve;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A local capture opened for posting (TabActivity, Navigator.openLocalLansatorDetail) gets a tone
 * filter (saved to a copy, the capture stays as it was) and a description, is posted (UploadTask2
 * against the stand-in server) and then shows in the home feed with that description; a share target
 * picked in the screen's share popup gets the posted item's link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLES20Buffers.class)
public class EnhanceShareUploadTest {

    /**
     * Passes TestApp.waitFor a fixed limit of 30000 and returns whether the condition came true,
     * which callers wrap in assertTrue.
     */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        return TestApp.waitFor(30000, done);
    }

    /**
     * Scans the tone selector's item container for the child whose filter control is a
     * BukowskiToneCurve, casting every child to FilterItem. It returns null while that item is
     * absent, so callers poll it.
     */
    public static View bukowski(EnhanceShareFragment fragment) {
        for (int i = 0; i < fragment.toneSelector.itemContainer.getChildCount(); i++) {
            View item = fragment.toneSelector.itemContainer.getChildAt(i);
            if (((FilterItem) item).getFilterControl() instanceof BukowskiToneCurve) {
                return item;
            }
        }
        return null;
    }

    /** Opens [capture] for posting from the tab screen, once its editor is up, and picks the Bukowski tone. */
    static EnhanceShareFragment openWithBukowski(TabActivity tabs, File capture) throws InterruptedException {
        // The true flag and the "localLansatorPreview" key are passed to the navigator exactly as
        // the posting flow uses them.
        tabs.navigator.openLocalLansatorDetail(capture.getAbsolutePath(), "localLansatorPreview", true);
        // The wait also needs the fragment's editor to be set, not just the fragment to be
        // current.
        assertTrue(waitFor(() -> tabs.navigator.currentFragment() instanceof EnhanceShareFragment
                && ((EnhanceShareFragment) tabs.navigator.currentFragment()).editor != null));
        EnhanceShareFragment fragment = (EnhanceShareFragment) tabs.navigator.currentFragment();
        // The theme button opens the tone selector. Its items come later, hence the wait on
        // bukowski before the click.
        fragment.themeButton.performClick();
        assertTrue(waitFor(() -> bukowski(fragment) != null));
        bukowski(fragment).performClick();
        return fragment;
    }

    @Test
    public void filteredDescribedItemUploadsAndShowsInFeed() throws Exception {
        String name = TestApp.signIn("enhance");
        File capture = LocalCapture.make(name);
        // Keeps the capture's lansator file bytes from before editing, to prove later that the
        // filter was saved elsewhere.
        byte[] original = Files.readAllBytes(new File(capture, AppConstants.lansatorFile).toPath());
        TabActivity tabs = TestApp.openTabs();

        EnhanceShareFragment fragment = openWithBukowski(tabs, capture);
        // The save listener is called directly with a null view. The share button turning enabled
        // is the sign that the save finished.
        fragment.saveClickListener.onClick(null);
        assertTrue(waitFor(() -> fragment.shareButton.isEnabled()));
        assertArrayEquals(original, Files.readAllBytes(new File(capture, AppConstants.lansatorFile).toPath()));

        String description = "filtered " + name;
        fragment.descriptionText.setText(description);
        // the field and the settings bar are drawn over the card, which reaches 72 dp above the bottom
        assertTrue(((View) fragment.descriptionText.getParent()).getZ() > fragment.lansatorCardView.getZ());
        fragment.shareButton.performClick();

        // Waits until the home feed is current, its items are loaded, and one item's status equals
        // the typed description.
        assertTrue(waitFor(() -> tabs.navigator.currentFragment() instanceof LiveWallpaperFeedFragment
                && ((LiveWallpaperFeedFragment) tabs.navigator.currentFragment()).getItems() != null
                && ((LiveWallpaperFeedFragment) tabs.navigator.currentFragment()).getItems().stream()
                        .anyMatch(r -> description.equals(r.status))));
        app.model2.LansatorRecord posted = ((LiveWallpaperFeedFragment) tabs.navigator.currentFragment()).getItems().stream()
                .filter(r -> description.equals(r.status)).findFirst().get();
        // Fetches the posted item's lansator.magic from the server's media path. It must name
        // "Bukowski", so the chosen filter went into the upload.
        assertTrue(TestServer.get("http://127.0.0.1:" + TestServer.PORT + "/media/" + posted.lansatorId + "/lansator.magic")
                .contains("\"Bukowski\""));
    }

    @Test
    public void aToneStrengthChangedAfterAConfirmIsKept() throws Exception {
        TestApp.signIn("tonestrength");
        TabActivity tabs = TestApp.openTabs();
        EnhanceShareFragment fragment = openWithBukowski(tabs, LocalCapture.make("tonestrength"));
        // The first confirm settles the initial pick. The strength is then set to 40 and confirmed
        // again.
        fragment.toneSelector.confirmButton.performClick();

        fragment.toneSelector.seekBar.setProgress(40);
        fragment.toneSelector.confirmButton.performClick();
        // Progress 40 is expected to give a filter value of 0.4 within 0.001, so the seek bar maps
        // to its value as progress divided by 100.
        assertEquals(0.4f, ((FilterItem) bukowski(fragment)).getFilterControl().getValue(), 0.001f);
    }

    @Test
    public void pickedShareTargetGetsTheItemsLink() throws Exception {
        String name = TestApp.signIn("sharelink");
        // A mail component with an ACTION_SEND text/plain filter is registered with the package
        // manager, so it appears as a share target.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Send");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, send);
        File capture = LocalCapture.make(name);
        TabActivity tabs = TestApp.openTabs();
        tabs.navigator.openLocalLansatorDetail(capture.getAbsolutePath(), "localLansatorPreview", true);
        assertTrue(waitFor(() -> tabs.navigator.currentFragment() instanceof EnhanceShareFragment));
        EnhanceShareFragment fragment = (EnhanceShareFragment) tabs.navigator.currentFragment();

        fragment.socialShareButton.performClick();
        assertTrue(waitFor(() -> fragment.sharePopup.recyclerView.getChildCount() > 0));
        // The first row of the share popup is clicked, and the next assertion checks that it was
        // the registered mail package.
        fragment.sharePopup.recyclerView.getChildAt(0).performClick();
        assertEquals("com.example.mail", fragment.selectedTarget.key);
        fragment.shareButton.performClick();

        assertTrue(waitFor(() -> shadowOf(tabs).peekNextStartedActivity() != null));
        // Sharing starts a chooser. The real send intent sits in its EXTRA_INTENT and must target
        // the mail package.
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", shared.getPackage());
        // The greedy pattern removes everything up to the last "/v/" of the shared text, leaving
        // the item id. The server's details for that id must echo it in field "a".
        String id = shared.getStringExtra(Intent.EXTRA_TEXT).replaceFirst(".*/v/", "");
        assertTrue(TestServer.get(TestServer.API + "data/details/" + id + "?access_token="
                + AppController.userProfile.token).contains("\"a\":\"" + id + "\""));
    }
}
