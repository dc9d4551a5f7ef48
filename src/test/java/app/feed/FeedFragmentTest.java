/*
 * Makes user a follow user b through the server API, then opens the own profile tab, shows the
 * following list and unfollows b from its row. The unfollow is sent only after the undo snackbar
 * has gone, so the test advances the main looper by five seconds before polling the server.
 * followingCount reads the result straight from the server's profile response.
 */
package app.feed;

import static com.beltevik.lansator.TestApp.openTabs;
import static com.beltevik.lansator.TestApp.signIn;
import static com.beltevik.lansator.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import app.gallery.ProfileFragment;
import app.model2.FeedUserItem;
import app.ui.items.FriendListItem2;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.TestServer;
import com.beltevik.lansator.activities.TabActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The own following list: unfollowing a row reaches the server once its undo snackbar is gone. */
@RunWith(RobolectricTestRunner.class)
public class FeedFragmentTest {

    @Test
    public void unfollowFromFollowingList() throws Exception {
        String other = signIn("b");
        String me = signIn("a");
        // Following is set up on the server directly, so the list starts with exactly one row,
        // which is b.
        TestServer.post(TestServer.API + "user/subscriptionforeign?access_token=" + AppController.getAccessToken(),
                "user=" + other + "&subscribe=1");
        TabActivity tabs = openTabs();
        tabs.navigator.selectTab(4);
        ProfileFragment profile = (ProfileFragment) tabs.navigator.currentFragment();
        waitFor(() -> profile.followingView != null && profile.profile.views == 1);
        profile.followingView.performClick();
        waitFor(() -> profile.fragmentHolder.currentFragment() instanceof FeedFragment
                && ((FeedFragment) profile.fragmentHolder.currentFragment()).itemAdapter.getAdapterItemCount() > 0);
        FeedFragment following = (FeedFragment) profile.fragmentHolder.currentFragment();
        assertEquals(other, ((FeedUserItem) following.itemAdapter.getAdapterItem(0).getModel()).userName);

        RecyclerView list = following.recyclerView;
        // Without a manual measure and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null. A 4000 px height is enough to lay
        // out the row.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        FriendListItem2.FriendViewHolder row = (FriendListItem2.FriendViewHolder) list.findViewHolderForAdapterPosition(
                following.fastAdapter.getPosition(following.itemAdapter.getAdapterItem(0)));
        row.followersContainer.performClick();
        // Five seconds of looper time let the undo snackbar time out; only then is the unfollow
        // request made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> followingCount(me) == 0);

        assertEquals(0, followingCount(me));
    }

    /**
     * Returns the integer under "d" in the user/profile response. Request and JSON failures are
     * rethrown unchecked, so callers such as the waitFor lambda need not handle checked
     * exceptions.
     */
    private static int followingCount(String user) {
        try {
            return new JSONObject(TestServer.get(TestServer.API + "user/profile?user=" + user)).getInt("d");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
