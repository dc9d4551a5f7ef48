/*
 * Drives one capture-to-post flow through the UI of a single TabActivity. It records 30 frames,
 * signs in, opens the first local capture, reaches the share editor, picks a theme entry,
 * advances, adds a description and posts. Every step waits on TestApp.waitFor for the next
 * fragment or state, so the taps must happen in this order: the share button, for instance, is
 * only pressed once it reports enabled. After posting, the item is found in the home feed by its
 * description, and the server's record and media files are checked against the frame count read
 * from the local file before it was shared.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.gallery.GalleryFragment;
import app.lansator.core.LansatorContainer;
import app.lansator.editor.share.EnhanceShareFragment;
import app.lansator.editor.share.EnhanceShareUploadTest;
import app.lansator.editor.share.ShadowGLES20Buffers;
import app.model2.LansatorRecord;
import app.ui.FullscreenFragment;
import app.ui.LocalLansatorPreviewFragment;
import app.ui.feed.LiveWallpaperFeedFragment;
import app.ui.items.FeedItem;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.TestApp;
import com.beltevik.lansator.TestServer;
import com.beltevik.lansator.activities.TabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Capture, then post: a recording made in the camera tab (stand-in camera) is opened from the
 * local list, gets a tone curve and a description and is posted; the upload processes it (vislib
 * stand-in) into the slices and magic the server keeps, and a tap on its home feed row opens it on the item screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {StandInCamera.Session.class, StandInCamera.Planes.class, StandInCamera.Muxer.class,
        ShadowGLES20Buffers.class})
public class CapturePostTest {

    @Test
    public void aRecordingOpenedFromTheLocalListIsFilteredDescribedAndPosted() throws Exception {
        TabActivity tabs = CameraFragmentTest.record(30);
        String name = TestApp.signIn("recorder");
        GalleryFragment local = CameraFragmentTest.localList(tabs);
        // The frame count comes from the capture file itself, before any editing, so it can later
        // be compared with the number of frames the server reports as processed.
        int recorded = new LansatorContainer(local.itemAdapter.getModels().get(0).file).getLansatorDataBundle()
                .getLansator().getNumberOfCameraFrames();
        local.recyclerView.getChildAt(0).performClick();
        assertTrue(TestApp.waitFor(() -> tabs.navigator.currentFragment() instanceof LocalLansatorPreviewFragment));
        ((LocalLansatorPreviewFragment) tabs.navigator.currentFragment()).shareButton.performClick();
        // Both conditions are needed: the theme button is only tapped once the share fragment
        // exists and its editor has been set.
        assertTrue(TestApp.waitFor(() -> tabs.navigator.currentFragment() instanceof EnhanceShareFragment
                && ((EnhanceShareFragment) tabs.navigator.currentFragment()).editor != null));
        EnhanceShareFragment fragment = (EnhanceShareFragment) tabs.navigator.currentFragment();
        fragment.themeButton.performClick();
        // The theme entry appears some time after the theme button is pressed, so the test polls
        // for it and then fetches it again to click it.
        assertTrue(TestApp.waitFor(() -> EnhanceShareUploadTest.bukowski(fragment) != null));
        EnhanceShareUploadTest.bukowski(fragment).performClick();
        tabs.rightButton.performClick();
        // Posting stays disabled until the editor has finished its step; pressing share earlier
        // would do nothing.
        assertTrue(TestApp.waitFor(() -> fragment.shareButton.isEnabled()));
        fragment.descriptionText.setText("recorded " + name);
        fragment.shareButton.performClick();

        // Waits up to 60 s because the upload and its processing finish before the feed lists the
        // row. The row is matched by its status text, which contains the signed-in name, so other
        // items on the feed can't match.
        assertTrue(TestApp.waitFor(60000, () -> tabs.navigator.currentFragment() instanceof LiveWallpaperFeedFragment
                && ((LiveWallpaperFeedFragment) tabs.navigator.currentFragment()).getItems() != null
                && ((LiveWallpaperFeedFragment) tabs.navigator.currentFragment()).getItems().stream()
                        .anyMatch(r -> ("recorded " + name).equals(r.status))));
        // The same status match as in the wait above yields the server id used for every check
        // that follows.
        String id = ((LiveWallpaperFeedFragment) tabs.navigator.currentFragment()).getItems().stream()
                .filter(r -> ("recorded " + name).equals(r.status)).findFirst().get().lansatorId;
        LansatorRecord posted = TestServer.details(AppController.userProfile.token, id);
        assertTrue(posted.totalHighResolutionLength > 0);
        // With more than 20 recorded frames, the equal counts below show that every frame was
        // processed, not just a handful.
        assertTrue(recorded > 20);
        assertEquals(recorded, posted.magic.getNumProcessedFrames());
        assertEquals(1280, posted.magic.getWidth());
        assertEquals(1, posted.magic.getNoSlices());
        String media = "http://127.0.0.1:" + TestServer.PORT + "/media/" + id + "/";
        // tween.magic holds one line per processed frame: a 30-frame recording gives 30 lines
        // after splitting on newlines.
        assertEquals(recorded, TestServer.get(media + "tween.magic").split("\n").length);
        assertTrue(TestServer.get(media + "lansator.magic").contains("\"Bukowski\""));

        // a tap on its feed row, once the row has loaded it, opens the item screen, which gets ready
        FeedItem.ViewHolder row = TestApp.row(tabs.navigator, id);
        // The tap is only sent once the row's view has replaced its placeholder, so it reaches a
        // loaded view.
        assertTrue(TestApp.waitFor(30000, () -> row.lansatorView.isPlaceHolderHidden()));
        CameraFragmentTest.tap(row.lansatorView);
        assertTrue(TestApp.waitFor(30000, () -> tabs.navigator.currentFragment() instanceof FullscreenFragment
                && ((FullscreenFragment) tabs.navigator.currentFragment()).lansatorView.lansatorData != null
                && ((FullscreenFragment) tabs.navigator.currentFragment()).lansatorView.lansatorData.ready));
    }
}
