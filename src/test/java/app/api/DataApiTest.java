/*
 * Runs the app's API layer on Robolectric against TestServer. One test uploads two items and reads
 * the feed back page by page. Another checks that the key query parameter is not encoded twice. A
 * third checks that CategoryFetcher sends a failure only to the caller whose fetch failed.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.feed2.CategoryFetcher;
import app.model2.LansatorRecord;
import app.model2.Result;
import app.model2.UserProfile;
import app.ui.feed.LiveWallpaperFeedFragment;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.TestApp;
import com.beltevik.lansator.TestServer;

import okhttp3.Request;
import okhttp3.Response;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's DataApi reads back the feed holding items made through the stand-in's upload endpoints. */
@RunWith(RobolectricTestRunner.class)
public class DataApiTest {

    @Test
    public void feedHoldsUploadedItemsAndPagesOnFromTheLastItemsCursor() throws Exception {
        TestServer.start();
        // The nanoTime suffix gives each run a user name no earlier run has used.
        String token = TestServer.signIn("feed" + System.nanoTime());
        String older = TestServer.upload(token, "first light");
        String newer = TestServer.upload(token, "second light");
        UserProfile profile = new UserProfile();
        profile.token = token;
        AppController.instance.setUserProfile(profile);

        LiveWallpaperFeedFragment feed = new LiveWallpaperFeedFragment();
        Result<LansatorRecord> first = feed.parseFeedResponse(ApiClient.getInstance().dataApi.getFeed(1, null, null, 0, 0));
        // The later upload heads the first page, so newest items come first.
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
        // The call goes through ApiClient's own OkHttp client, so the request the response carries
        // has the key parameter ApiClient added.
        Response response = ApiClient.getInstance().client.newCall(new Request.Builder().url(TestServer.API + "data/feed").build()).execute();
        response.close();
        String key = response.request().url().queryParameter("key");
        // queryParameter decodes once, so a remaining '%' means the value was encoded twice; the
        // key is also the failure message.
        assertFalse(key, key.contains("%"));
    }

    /** A key's later failed fetch reaches only its own caller, not the earlier caller that got a response. */
    @Test
    public void failedFetchAfterASuccessOfTheSameKeyCallsOnlyItsCaller() throws Exception {
        String name = TestApp.signIn("cat");
        CategoryFetcher fetcher = new CategoryFetcher();
        List<String> heard = new ArrayList<>();
        fetcher.fetchCategories("k", TestServer.API + "data/profile?user=" + name + "&access_token=" + AppController.getAccessToken(), r -> heard.add("first ok"), e -> heard.add("first error"));
        TestApp.waitFor(() -> heard.size() == 1);
        // A negative maxAge leaves the cached entry for "k" stale, so the second call fetches
        // again.
        fetcher.categories.get("k").maxAge = -1;
        // This path does not exist on the server, so the fetch fails.
        fetcher.fetchCategories("k", TestServer.API + "no/such/call", r -> heard.add("second ok"), e -> heard.add("second error"));
        TestApp.waitFor(() -> heard.contains("second error"));
        // Had the error also reached the first caller, "first error" would appear in the list.
        assertEquals(List.of("first ok", "second error"), heard);
    }
}
