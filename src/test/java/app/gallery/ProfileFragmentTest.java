package app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.feed.FeedFragment;
import app.model2.FeedUserItem;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.TestServer;
import com.beltevik.lansator.activities.TabActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job: from TabActivity a user opens another user's profile and follows them; the follower count and list show it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String signIn(String prefix) throws Exception {
        TestServer.start();
        String name = prefix + Long.toString(System.nanoTime() % 1000000000L, 36);
        AppController.userProfile.token = TestServer.signIn(name);
        AppController.userProfile.tokenId = name;
        AppController.userProfile.username = name;
        return name;
    }

    @Test
    public void followAnotherUser() throws Exception {
        String other = signIn("b");
        String me = signIn("a");
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();

        tabs.navigator.openUser(other, null);
        ProfileFragment profile = (ProfileFragment) tabs.navigator.currentFragment();
        waitFor(() -> profile.followButton != null);
        profile.followButton.performClick();
        waitFor(() -> followers(other) == 1);

        assertEquals(1, followers(other));
        assertTrue(profile.profile.isFollowed());
        assertTrue(profile.followersView.getText().toString().contains("1"));

        tabs.navigator.openUser(other, null);
        ProfileFragment again = (ProfileFragment) tabs.navigator.currentFragment();
        waitFor(() -> again.followersView != null);
        again.followersView.performClick();
        waitFor(() -> again.fragmentHolder.currentFragment() instanceof FeedFragment
                && ((FeedFragment) again.fragmentHolder.currentFragment()).itemAdapter.getAdapterItemCount() > 0);
        FeedFragment list = (FeedFragment) again.fragmentHolder.currentFragment();
        assertEquals(me, ((FeedUserItem) list.itemAdapter.getAdapterItem(0).getModel()).userName);
    }

    private static int followers(String user) {
        try {
            return new JSONObject(TestServer.get(TestServer.API + "user/profile?user=" + user)).getInt("c");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void unfollowHappensWhenTheUndoSnackbarTimesOut() throws Exception {
        String other = signIn("b");
        signIn("a");
        TestServer.post(TestServer.API + "user/subscriptionforeign?access_token=" + AppController.getPhoneNumber(),
                "user=" + other + "&subscribe=1");
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        tabs.navigator.openUser(other, null);
        ProfileFragment profile = (ProfileFragment) tabs.navigator.currentFragment();
        waitFor(() -> profile.followButton != null);
        assertTrue(profile.profile.isFollowed());

        profile.followButton.performClick();
        assertEquals(1, followers(other));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> followers(other) == 0);

        assertEquals(0, followers(other));
        assertFalse(profile.profile.isFollowed());
    }
}
