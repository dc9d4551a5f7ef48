/*
 * Robolectric tests drive TabActivity while TestServer plays the other side: each test starts the
 * server, signs in a freshly named fan and me, then has the fan like, comment or follow through
 * HTTP calls. The tests watch the fourth tab's badge and the list in ActivityTabFragment. Delayed
 * UI work, snackbar timeouts and periodic activity checks only run when the tests advance the main
 * looper with idleFor, so the order of idles and assertions matters. The last test counts queued
 * activity/updates requests through a listener on the app's RequestQueue to check the polling rate
 * after a stop and restart.
 */
package app.ui.activity;

import static com.beltevik.lansator.TestApp.openTabs;
import static com.beltevik.lansator.TestApp.signIn;
import static com.beltevik.lansator.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.model2.ActivityItem;

import com.android.volley.RequestQueue;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TestServer;
import com.beltevik.lansator.activities.TabActivity;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job: another user likes and comments on an item; TabActivity's badge counts both and the activity tab lists them.
 * Following back from a follow row; the badge after the tab screen was stopped and started again.
 * Unfollowing from a follow row (Undo, and the bar timing out); the activity check after a stop during a check.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityTabFragmentTest {
    /**
     * fan and fanToken are the other user's name and access token; me is what TestApp.signIn
     * returns and is sent as the user field when the fan follows.
     */
    private String fan, fanToken, me;

    /** Another user (the fan) and me, signed in at the server; the app is logged in as me. */
    @Before
    public void signInFanAndMe() throws Exception {
        TestServer.start();
        // The name is "f" plus nanoTime modulo 10^9 written in base 36, at most six digits since
        // 36^6 is above 10^9 (a remainder of 35 gives "fz"), so runs do not reuse one another's
        // users.
        fan = "f" + Long.toString(System.nanoTime() % 1000000000L, 36);
        fanToken = TestServer.signIn(fan);
        me = signIn("m");
    }

    @Test
    public void likeAndCommentShowInActivityTab() throws Exception {
        // Uploads with the app's own token, so the item is mine and the fan's like and comment
        // land in my activity.
        String item = TestServer.upload(AppController.userProfile.token, "Snow");
        TestServer.post(TestServer.API + "data/like?access_token=" + fanToken, "uid=" + item);
        TestServer.post(TestServer.API + "data/comment/post/" + item + "?access_token=" + fanToken, "content=Lovely");

        TabActivity tabs = openTabs();
        // Tab 3 is the one that opens ActivityTabFragment (see the select below); badgeCotainer is
        // the wrapper whose visibility is tested, badge the text inside it.
        View badge = tabs.tabLayout.getTabAt(3).customView.findViewById(R.id.badgeCotainer);
        TextView count = tabs.tabLayout.getTabAt(3).customView.findViewById(R.id.badge);
        // Two simulated seconds let the scheduled activity check run before waitFor polls for the
        // badge.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        // One like plus one comment gives a count of 2.
        assertEquals("2", count.getText().toString());

        tabs.tabLayout.getTabAt(3).select();
        ActivityTabFragment activity = (ActivityTabFragment) tabs.navigator.currentFragment();
        waitFor(() -> activity.itemAdapter.getAdapterItemCount() >= 2);

        // Opening the tab hides the badge once its rows have loaded.
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(2, activity.itemAdapter.getAdapterItemCount());
        // The comment, posted after the like, sits at position 0, so the list runs newest first.
        ActivityItem comment = (ActivityItem) activity.itemAdapter.getAdapterItem(0).getModel();
        ActivityItem like = (ActivityItem) activity.itemAdapter.getAdapterItem(1).getModel();
        assertEquals(ActivityItem.ActivityType.ActivityCommented, comment.type);
        assertEquals(fan, comment.title);
        assertEquals(ActivityItem.ActivityType.ActivityLiked, like.type);
        // For a like row the actor field holds the liked item's uid, not a user.
        assertEquals(item, like.actor);
    }

    @Test
    public void followBackThenUnfollowFromAFollowRow() throws Exception {
        // The fan follows me, which gives my activity list exactly one follow row.
        TestServer.post(TestServer.API + "user/subscriptionforeign?access_token=" + fanToken, "user=" + me + "&subscribe=1");
        TabActivity tabs = openTabs();
        tabs.tabLayout.getTabAt(3).select();
        ActivityTabFragment activity = (ActivityTabFragment) tabs.navigator.currentFragment();
        waitFor(() -> activity.itemAdapter.getAdapterItemCount() == 1);
        // Without a measure and layout pass the RecyclerView binds no holders and
        // findViewHolderForAdapterPosition returns null.
        activity.recyclerView.measure(0, 0);
        activity.recyclerView.layout(0, 0, 1080, 2000);
        app.ui.items.ActivityItem.ActivityViewHolder row =
                (app.ui.items.ActivityItem.ActivityViewHolder) activity.recyclerView.findViewHolderForAdapterPosition(0);
        assertEquals(1f, row.followAddButton.getAlpha(), 0);

        row.followLayout.performClick();
        waitFor(() -> TestServer.followers(fan) == 1);
        // One more second lets the add and remove buttons finish trading alpha before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, TestServer.followers(fan));
        assertEquals(0f, row.followAddButton.getAlpha(), 0);
        assertEquals(1f, row.followRemoveButton.getAlpha(), 0);

        // Following, then Undo: still following; Following, then the bar times out: the unfollow is sent
        row.followLayout.performClick();
        // Idling lets the snackbar appear before its action button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((app.ui.items.ActivityItem.FollowAction) app.ui.items.ActivityItem.followAction).snackbarHelper.snackbar
                .getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Five seconds runs past the bar's timeout; after Undo no unfollow is sent, so the count
        // stays at 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, TestServer.followers(fan));
        row.followLayout.performClick();
        // With no Undo this time, the timeout lets the unfollow request go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> TestServer.followers(fan) == 0);
        assertEquals(0, TestServer.followers(fan));
    }

    @Test
    public void badgeCountsALikeMadeWhileTheTabScreenWasStopped() throws Exception {
        String item = TestServer.upload(AppController.userProfile.token, "Dusk");
        // setup() creates, starts and resumes a fresh TabActivity; two idle seconds let its first
        // activity check finish.
        ActivityController<TabActivity> screen = Robolectric.buildActivity(TabActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.pause().stop();
        // The like is made only while the screen is stopped, so a badge can only come from a check
        // after the restart.
        TestServer.post(TestServer.API + "data/like?access_token=" + fanToken, "uid=" + item);
        screen.restart().resume();

        View badge = screen.get().tabLayout.getTabAt(3).customView.findViewById(R.id.badgeCotainer);
        // a second passes at each look, so a check's reply from before the stop can't leave the badge as it was
        assertTrue(waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return badge.getVisibility() == View.VISIBLE;
        }));
    }

    @Test
    public void activityCheckPollsOncePerPeriodAfterAStopDuringACheck() throws Exception {
        // polls counts queued activity/updates requests; stopped is released once the screen has
        // been stopped.
        AtomicInteger polls = new AtomicInteger();
        CountDownLatch stopped = new CountDownLatch(1);
        // the first check is held on the handler thread until the screen has stopped
        AppController.instance.getRequestQueue().addRequestEventListener((request, event) -> {
            // Only the first matching request blocks, for up to 10 seconds, on the thread that
            // queued it; later ones pass straight through.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("activity/updates")
                    && polls.incrementAndGet() == 1) {
                try {
                    stopped.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        });
        ActivityController<TabActivity> screen = Robolectric.buildActivity(TabActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first check is queued on another thread in real time, so this waits up to 500 × 10
        // ms = 5 s for it.
        for (int i = 0; i < 500 && polls.get() == 0; i++) {
            Thread.sleep(10);
        }
        // The stop falls while the first check is still held, then the latch releases it and the
        // screen restarts.
        screen.pause().stop();
        stopped.countDown();
        screen.restart().resume();

        // Only checks queued after the restart are counted.
        polls.set(0);
        // 120 simulated seconds, each advancing the main looper and draining the activity's
        // handler looper where the checks are scheduled.
        for (int s = 0; s < 120; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            shadowOf(screen.get().handler.getLooper()).idle();
        }
        // Six checks in 120 seconds; a second polling chain left over from the stop would push the
        // count higher.
        assertEquals(6, polls.get());
    }
}
