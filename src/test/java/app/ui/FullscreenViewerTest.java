/*
 * Viewer tests on one item per test. Before each test, openItem uploads a 640 by 480 item for a
 * fresh user, opens it through FullscreenFragmentTest.open and waits until the view's FyuseData is
 * ready. The tests then read the cache directory, the surface's shown frame and slice, the display
 * controller's motion state and the frame extractor, all through that view's data. uploadedItem is
 * public and static, so other tests can build items the same way.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.cache.image.CacheFile;
import app.cache.image.CacheableImage;
import app.common.LansatorLoaderFactory;
import app.render.motion.MotionState;
import app.model2.LansatorRecord;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.TestApp;
import com.beltevik.lansator.TestServer;
import com.beltevik.sdk.viewer.internal.codec.FrameExtractor;
import com.beltevik.sdk.viewer.internal.sdk.manager.RequestManagerRetriever;
import com.beltevik.sdk.viewer.view.RemoteAppLansatorView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import lansator.viewer.input.LansatorDataAdapter;
import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Needs the stand-in server: an item opened from a feed row is downloaded into the cache and its slices decoded into
 * frames (SliceVideoDecoder stands in for the codec); a swipe moves the frame shown on the surface, a tilt the frame index;
 * a cached frame's size is read without keeping its decoded image.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenViewerTest {
    /**
     * Set again before each test by openItem, so every test starts on a freshly opened screen.
     */
    FullscreenFragment screen;

    /**
     * An item of 20 frames of this size (one slice, thumbnail and tween data) uploaded to the stand-in server by a
     * new user, who becomes the app's user; as data/details gives it.
     */
    public static LansatorRecord uploadedItem(String user, String description, int width, int height) throws Exception {
        TestServer.start();
        // the load engine is process-wide: start it on this test's application
        LansatorLoaderFactory.instance = null;
        RequestManagerRetriever.instance.applicationManager = null;
        // nanoTime makes each upload's user new, and that user becomes the app's user through the
        // token below.
        String token = TestServer.signIn(user + System.nanoTime());
        AppController.userProfile.token = token;
        // The magic file gives 20 frames at the requested size; the other files' bytes are checked
        // again after download.
        String[][] files = {{"thumb.jpg", "thumb-bytes"}, {"magic", "{\"f\":20,\"w\":" + width + ",\"h\":" + height + "}"},
                {"tween", "tween-bytes"}, {"data", "slice0-bytes"}};
        return TestServer.details(token, TestServer.upload(token, description, files));
    }

    @Before
    public void openItem() throws Exception {
        screen = FullscreenFragmentTest.open(uploadedItem("viewer", "swipe me", 640, 480));
        RemoteAppLansatorView view = screen.lansatorView;
        // Loading is asynchronous, so the test waits until the data exists and is marked ready.
        TestApp.waitFor(() -> view.lansatorData != null && view.lansatorData.ready);
        assertNotNull("item not loaded", view.lansatorData);
    }

    @Test
    public void itemFilesAreDownloadedIntoTheCache() throws Exception {
        File dir = screen.lansatorView.lansatorData.cacheDir;
        // Items are cached under the app cache's "lansators" folder, in a directory named by the
        // item id.
        assertEquals(new File(new File(screen.getContext().getCacheDir(), "lansators"), screen.lansator.lansatorId), dir);
        assertEquals("thumb-bytes", new String(Files.readAllBytes(new File(dir, "thumb.jpg").toPath()), StandardCharsets.UTF_8));
        // The uploaded tween file is stored as tween.magic, and the data file as the first slice.
        assertEquals("tween-bytes", new String(Files.readAllBytes(new File(dir, "tween.magic").toPath()), StandardCharsets.UTF_8));
        assertEquals("slice0-bytes", new String(Files.readAllBytes(new File(dir, "lansator_h264_0.mp4").toPath()), StandardCharsets.UTF_8));
        // Frame 19 is the last of 20, since indexes start at 0.
        assertNotNull("last frame not decoded", screen.lansatorView.lansatorData.getCacheFile(19));
    }

    @Test
    public void swipeMovesTheShownFrame() throws Exception {
        RemoteAppLansatorView view = screen.lansatorView;
        int before = view.surface.shownFrame;

        // given through the activity's window, across the view's middle from near its right edge
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The touch starts 10 px in from the view's right edge, halfway down.
        float x = at[0] + view.getWidth() - 10, y = at[1] + view.getHeight() / 2f;
        // Dispatching to the decor view sends the events through the window's normal touch routing
        // to the view.
        View window = screen.getActivity().getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 3; i++) {
            // Three 45 px moves 20 ms apart take the finger 135 px to the left in 60 ms.
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x -= 45, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        TestApp.waitFor(() -> view.surface.shownFrame != before);
        int after = view.surface.shownFrame;
        // A leftward swipe moves to a later frame, which still stays within the 20 frames.
        assertTrue("frame " + before + " -> " + after, after > before && after <= 19);
        assertEquals(new File(view.lansatorData.cacheDir, "lansator_h264_0.mp4"), view.surface.shownSlice);
    }

    @Test
    public void tiltMovesTheFrameIndex() {
        RemoteAppLansatorView view = screen.lansatorView;
        int before = view.display.controller.motionState.frameInt;
        long t = SystemClock.elapsedRealtimeNanos();
        for (int i = 0; i < 6; i++) {
            MotionState sample = new MotionState();
            sample.isActive = i == 0;
            // Samples are 20 ms apart, 20000000 ns, matching each sample's 0.02 s duration.
            sample.timestampNanos = t + i * 20_000_000L;
            sample.duration = 0.02;
            sample.position = new float[]{0, 3.0f, 0};
            view.display.sensorListener.onFrame(sample);
        }
        int after = view.display.controller.motionState.frameInt;
        assertTrue("frame " + before + " -> " + after, after > before && after <= 19);
    }

    @Test
    public void progressCountsFromTheStartOfTheFrameRange() {
        FyuseData data = screen.lansatorView.lansatorData;
        data.magic.setStartFrame(5);
        data.magic.setEndFrame(15);
        data.currentFrame = 10;
        // Progress counts from the range start: (10 − 5) / (15 − 5) = 0.5.
        assertEquals(0.5f, new LansatorDataAdapter(data).getProgress(), 0.001f);
    }

    @Test
    public void placeholderOfTheNextItemStaysWhileTheLastOneFades() {
        RemoteAppLansatorView view = screen.lansatorView;
        view.resetPlaceHolder(null);
        // Ends the current item's load, which starts its placeholder fading.
        view.onLoadComplete();
        // a feed row binding its next item: the thumbnail, then the load's start
        view.setPlaceHolder(new ColorDrawable(Color.GRAY));
        // A new placeholder followed by a reset, as a row binding its next item does.
        view.resetPlaceHolder(null);
        // Half a second is run on the main looper, so any pending fade has had time to act on the
        // new placeholder.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, view.placeHolderView.getVisibility());
        assertEquals(1f, view.placeHolderView.getAlpha(), 0f);
    }

    @Test
    public void frameSizeFreesTheFrameItDecodes() {
        CacheableImage[] decoded = new CacheableImage[1];
        FrameExtractor extractor = new FrameExtractor() {
            @Override
            public CacheableImage extractFrame(CacheFile file, SizeHint hint) {
                // The image extractFrame returns is kept so the test can check it has been freed.
                return decoded[0] = super.extractFrame(file, hint);
            }
        };
        int[] size = extractor.frameSize(screen.lansatorView.lansatorData.getCacheFile(0));
        assertEquals(640, size[0]);
        assertEquals(480, size[1]);
        // A size of 0 shows the decoded image no longer holds its pixels after its width and
        // height were read.
        assertEquals("decoded frame still held", 0, decoded[0].getSize());
    }
}
