package com.beltevik.sdk.viewer.ext.localfyuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.beltevik.lansator.TestServer;

import app.model2.LansatorRecord;
import app.request.engine.LansatorRequest;
import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** An item's media files land in the cache, and a swipe across the view moves the shown frame. */
@RunWith(RobolectricTestRunner.class)
public class LocalLansatorViewTest {
    private static final String API = "http://127.0.0.1:" + TestServer.PORT + "/api/1.4/";

    @Test
    public void filesCachedAndSwipeMovesFrame() throws Exception {
        TestServer.start();
        String token = new JSONObject(post(API + "auth/signup/google", "glid=viewer" + System.nanoTime() + "&token=t&email="))
                .optString("access_token");
        String sid = new JSONObject(post(API + "uploads/session?access_token=" + token, "description=x")).getString("msg");
        post(API + "uploads/thumb.jpg?access_token=" + token + "&id=" + sid, "thumb");
        for (String file : new String[]{"magic", "tween", "data"}) {
            post(API + "uploads/" + file + "?access_token=" + token + "&id=" + sid + "&slice=0&main=1", "slice0");
        }
        String id = new JSONObject(post(API + "uploads/done?access_token=" + token + "&id=" + sid, "")).getString("a");
        HttpURLConnection c = (HttpURLConnection) new URL(API + "data/details/" + id + "?access_token=" + token).openConnection();
        LansatorRecord record = new LansatorRecord(new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));

        Context context = ApplicationProvider.getApplicationContext();
        FyuseData data = new LansatorRequest(context, record, null).load();
        assertEquals("slice0", new String(java.nio.file.Files.readAllBytes(data.getSliceFile(0).toPath()), StandardCharsets.UTF_8));
        assertTrue(data.getCacheFile(FyuseData.TWEEN_FILE).length() > 0);
        assertTrue(data.getCacheFile(FyuseData.THUMB_FILE).length() > 0);

        LocalLansatorView view = new LocalLansatorView(context);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        data.magic.setNumProcessedFrames(20);
        view.setLansatorData(data);
        assertEquals(0, view.getCurrentFrame());

        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 250, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 250, 200, 0));
        assertTrue("frame " + view.getCurrentFrame(), view.getCurrentFrame() > 0);
        assertEquals(view.getCurrentFrame(), view.surface.shownFrame);
    }

    private static String post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
