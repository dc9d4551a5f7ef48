package app.share.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import app.render.queue.util.UrlMaker;

import com.beltevik.lansator.AppController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Needs the stand-in server on http://127.0.0.1:8089/ (R.string.api_base_url). A chunked upload
 * that starts past what the server holds is broken off by the server (it answers with the size it
 * has); the chunk resumes from that filesize and the file completes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UploadResumeTest {

    static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void brokenOffChunkResumesFromServerFilesize() throws Exception {
        JSONObject login = new JSONObject(post("http://127.0.0.1:8089/api/1.4/auth/signup/google",
                "glid=resume" + System.nanoTime() + "&token=t&email=resume" + System.nanoTime() + "@example.org"));
        AppController.userProfile.token = login.optString("a", login.optString("access_token"));
        String sessionId = new JSONObject(post(UrlMaker.buildUrl("session"), "privacy=0")).getString("msg");

        int chunk = UploadRepository.getInstance().getChunkSize();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lansator_h264_0.mp4");
        byte[] data = new byte[chunk * 2 + 1000];
        new Random(1).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }

        UploadTask2 uploader = new UploadTask2(Uri.fromFile(file));
        // starts at the last chunk while the server holds nothing of this file yet
        UploadTask task = new UploadTask(uploader, file, EnumSet.of(UploadOption.SLICE), chunk * 2L,
                UrlMaker.buildUrl("data") + "&slice=0&main=1", sessionId, null, null);
        task.run();

        assertEquals(UploadState.SUCCESS, task.state);
        assertTrue(task.offset < chunk * 2L);
    }
}
