package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.lansator.control.LansatorBaseView;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.TestServer;
import com.beltevik.sdk.viewer.LansatorException;
import com.beltevik.sdk.viewer.internal.sdk.manager.RequestManagerRetriever;

import java.io.File;

import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Needs the stand-in server (TestServer). An item is loaded by id through the engine, as
 * LoginActivity does: its files land in the cache and its data reaches the view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LansatorEngineTest {

    static class RecordingView extends LansatorBaseView {
        FyuseData received;

        RecordingView(Context context) {
            super(context);
        }

        @Override
        public void setLansatorData(FyuseData data) {
            received = data;
        }
    }

    Context context;
    RecordingView view;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        context = RuntimeEnvironment.getApplication();
        // the engine and its application manager are process-wide: start each test on this application
        LansatorLoaderFactory.instance = null;
        RequestManagerRetriever.instance.applicationManager = null;
        AppController.userProfile.token = TestServer.signIn("engine" + System.nanoTime());
        view = new RecordingView(context);
    }

    /** Uploads an item with a thumbnail, tween data and one slice; returns its id. */
    String uploadItem() throws Exception {
        String token = AppController.userProfile.token;
        String session = new JSONObject(TestServer.post(TestServer.API + "uploads/session?access_token=" + token,
                "description=engine")).getString("msg");
        for (String file : new String[]{"magic", "tween", "data", "thumb.jpg"}) {
            TestServer.post(TestServer.API + "uploads/" + file + "?access_token=" + token + "&id=" + session
                    + "&slice=0&main=1", "bytes-of-" + file);
        }
        return new JSONObject(TestServer.post(TestServer.API + "uploads/done?access_token=" + token
                + "&id=" + session, "")).getString("a");
    }

    void waitFor(RequestListenerProbe probe) throws InterruptedException {
        for (int i = 0; i < 200 && view.received == null && probe.error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static class RequestListenerProbe implements RequestListener<FyuseData> {
        LansatorException error;
        boolean ready;

        @Override public boolean onLoadFailed(LansatorException e, Object model) { error = e; return false; }
        @Override public boolean onResourceReady(Object model) { ready = true; return false; }
        @Override public void onProgress(int progress) { }
    }

    @Test
    public void itemLoadedByIdFillsTheCacheAndReachesTheView() throws Exception {
        String id = uploadItem();
        RequestListenerProbe probe = new RequestListenerProbe();
        RequestBuilder builder = LansatorLoaderFactory.create(context).load(id);
        builder.setCacheable(true);
        builder.listener = probe;
        builder.intoView(view);
        waitFor(probe);

        assertNull(probe.error);
        assertTrue(probe.ready);
        assertNotNull(view.received);
        assertTrue(view.received.ready);
        assertEquals(id, view.received.descriptor.getId());
        File dir = new File(new File(context.getCacheDir(), "lansators"), id);
        assertEquals(dir, view.received.cacheDir);
        assertEquals("bytes-of-thumb.jpg", new String(java.nio.file.Files.readAllBytes(new File(dir, "thumb.jpg").toPath())));
        assertTrue(new File(dir, "tween.magic").length() > 0);
        assertTrue(new File(dir, "lansator_h264_0.mp4").length() > 0);
    }

    @Test
    public void unknownItemFailsWithoutReachingTheView() throws Exception {
        RequestListenerProbe probe = new RequestListenerProbe();
        RequestBuilder builder = LansatorLoaderFactory.create(context).load("no-such-item");
        builder.listener = probe;
        builder.intoView(view);
        waitFor(probe);

        assertNotNull(probe.error);
        assertFalse(probe.ready);
        assertNull(view.received);
    }

    @Test
    public void requestsMadeWhilePausedStartOnResume() throws Exception {
        String id = uploadItem();
        RequestManager manager = LansatorLoaderFactory.create(context);
        manager.pauseRequests();
        RequestListenerProbe probe = new RequestListenerProbe();
        RequestBuilder builder = manager.load(id);
        builder.listener = probe;
        builder.intoView(view);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.received);

        manager.resumeRequests();
        waitFor(probe);
        assertNotNull(view.received);
    }
}
