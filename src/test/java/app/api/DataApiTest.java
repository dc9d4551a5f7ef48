package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.model2.LansatorRecord;
import app.model2.Result;
import app.model2.UserProfile;
import app.ui.feed.LiveWallpaperFeedFragment;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.TestServer;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's DataApi reads back the feed holding items made through the stand-in's upload endpoints. */
@RunWith(RobolectricTestRunner.class)
public class DataApiTest {

    @Test
    public void feedHoldsUploadedItemsAndPagesOnFromTheLastItemsCursor() throws Exception {
        TestServer.start();
        String token = TestServer.signIn("feed" + System.nanoTime());
        String older = TestServer.upload(token, "first light");
        String newer = TestServer.upload(token, "second light");
        UserProfile profile = new UserProfile();
        profile.token = token;
        AppController.instance.setUserProfile(profile);

        LiveWallpaperFeedFragment feed = new LiveWallpaperFeedFragment();
        Result<LansatorRecord> first = feed.parseFeedResponse(ApiClient.getInstance().dataApi.getFeed(1, null, null, 0, 0));
        assertEquals(newer, first.data.get(0).lansatorId);
        assertEquals("second light", first.data.get(0).status);

        Result<LansatorRecord> next = feed.parseFeedResponse(
                ApiClient.getInstance().dataApi.getFeed(1, null, first.timestamp, 0, 0));
        assertEquals(1, next.data.size());
        assertEquals(older, next.data.get(0).lansatorId);
    }

    /** The signature ApiClient adds is URL-encoded already, so it goes out encoded once. */
    @Test
    public void signatureGoesOutEncodedOnce() throws Exception {
        TestServer.start();
        Response response = ApiClient.getInstance().client.newCall(new Request.Builder().url(TestServer.API + "data/feed").build()).execute();
        response.close();
        String key = response.request().url().queryParameter("key");
        assertFalse(key, key.contains("%"));
    }
}
