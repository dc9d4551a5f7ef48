/*
 * Signs in users through TestApp, opens TabActivity and moves between profiles, checking follow
 * state both in the UI and on the server via TestServer.followers. Unfollows and local deletes
 * wait behind an undo snackbar, so those tests advance the main looper five seconds before
 * checking. The link tests resolve intents through the package manager to see which URLs the app
 * claims. The block test installs a request queue whose every request fails. The local-capture
 * tests run with the camera shadows so vislib binds in one sandbox.
 */
package app.gallery;

import static com.beltevik.lansator.TestApp.openTabs;
import static com.beltevik.lansator.TestApp.signIn;
import static com.beltevik.lansator.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import app.camera.CameraFragmentTest;
import app.camera.StandInCamera;
import app.feed.FeedFragment;
import app.feed.menu.BlockConfirmListener;
import app.feed.menu.ProfileActionListener;
import app.feed2.LansatorFiles;
import app.model2.FeedUserItem;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.LocalCapture;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TestServer;
import com.beltevik.lansator.activities.TabActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job: from TabActivity a user opens another user's profile and follows them; the follower count and list show it.
 * A profile link with an empty name does not loop; a link of another host goes to the browser. A block that fails is turned back.
 * A long press on a local capture starts the action mode whose trash deletes it, with Undo.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    @Test
    public void followAnotherUser() throws Exception {
        String other = signIn("b");
        String me = signIn("a");
        TabActivity tabs = openTabs();

        tabs.navigator.openUser(other, null);
        ProfileFragment profile = (ProfileFragment) tabs.navigator.currentFragment();
        waitFor(() -> profile.followButton != null);
        profile.followButton.performClick();
        // Follow is asynchronous; the test polls the server until b has exactly one follower
        // before checking the button state and the count label.
        waitFor(() -> TestServer.followers(other) == 1);

        assertEquals(1, TestServer.followers(other));
        assertTrue(profile.profile.isFollowed());
        assertTrue(profile.followersView.getText().toString().contains("1"));

        // Opening the user again gives a fresh profile fragment, whose followers list must show a
        // as its first row.
        tabs.navigator.openUser(other, null);
        ProfileFragment again = (ProfileFragment) tabs.navigator.currentFragment();
        waitFor(() -> again.followersView != null);
        again.followersView.performClick();
        waitFor(() -> again.fragmentHolder.currentFragment() instanceof FeedFragment
                && ((FeedFragment) again.fragmentHolder.currentFragment()).itemAdapter.getAdapterItemCount() > 0);
        FeedFragment list = (FeedFragment) again.fragmentHolder.currentFragment();
        assertEquals(me, ((FeedUserItem) list.itemAdapter.getAdapterItem(0).getModel()).userName);
    }

    @Test
    public void unfollowHappensWhenTheUndoSnackbarTimesOut() throws Exception {
        String other = signIn("b");
        signIn("a");
        // The follow is set up on the server first, so the profile opens already followed and the
        // button's click unfollows.
        TestServer.post(TestServer.API + "user/subscriptionforeign?access_token=" + AppController.getAccessToken(),
                "user=" + other + "&subscribe=1");
        TabActivity tabs = openTabs();
        tabs.navigator.openUser(other, null);
        ProfileFragment profile = (ProfileFragment) tabs.navigator.currentFragment();
        waitFor(() -> profile.followButton != null);
        assertTrue(profile.profile.isFollowed());

        profile.followButton.performClick();
        // Right after the click the server still counts one follower, because the request waits
        // until the snackbar times out.
        assertEquals(1, TestServer.followers(other));
        // Advancing five seconds of looper time lets the snackbar expire, and only then does the
        // follower count drop to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> TestServer.followers(other) == 0);

        assertEquals(0, TestServer.followers(other));
        assertFalse(profile.profile.isFollowed());
    }

    @Test
    public void profileLinkOpensTheProfile() throws Exception {
        String other = signIn("b");
        signIn("a");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/u/" + other));
        // resolveActivity returns the activity declared for /u/<name> links, which proves the app
        // claims them.
        ResolveInfo handler = AppController.instance.getPackageManager().resolveActivity(link, 0);
        assertNotNull(handler);

        // The resolved class is loaded by name and the intent gets an explicit component, so
        // Robolectric starts that activity with the link as its data.
        Activity screen = Robolectric.buildActivity(Class.forName(handler.activityInfo.name).asSubclass(Activity.class),
                link.setClassName(handler.activityInfo.packageName, handler.activityInfo.name)).setup().get();
        ProfileFragment profile = (ProfileFragment) ((TabActivity) screen).navigator.currentFragment();
        waitFor(() -> profile.profile != null);

        assertEquals(other, profile.getUserId());
        assertEquals(other, profile.profile.userName);
        // a link with no name is not the app's: Navigator.openUrl would hand it out again
        assertNull(AppController.instance.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/u/")), 0));
        // one with an empty name reaches the app and ends there: it is not handed out again to come back
        shadowOf(AppController.instance).clearNextStartedActivities();
        // With "//" the path has an empty name; the app receives the link and starts no further
        // activity, so nothing is queued.
        Robolectric.buildActivity(TabActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/u//"))).setup();
        assertNull(shadowOf(AppController.instance).getNextStartedActivity());
    }

    @Test
    public void aBlockThatFailsLeavesTheUserUnblocked() throws Exception {
        String other = signIn("b");
        signIn("a");
        TabActivity tabs = openTabs();
        tabs.navigator.openUser(other, null);
        ProfileFragment profile = (ProfileFragment) tabs.navigator.currentFragment();
        waitFor(() -> profile.profile != null && profile.followButton != null);
        // Each request on this queue fails with NoConnectionError at once; it is started so
        // requests are dispatched, and it is set through reflection as AppController's
        // requestQueue.
        RequestQueue offline = new RequestQueue(new NoCache(), request -> { throw new NoConnectionError(); });
        offline.start();
        ReflectionHelpers.setField(AppController.instance, "requestQueue", offline);
        // The block is confirmed with the dialog's positive button, and the test waits until the
        // failed request has turned locked back to false.
        new BlockConfirmListener(new ProfileActionListener(profile.profile, null), profile.followButton)
                .onClick(new AlertDialog.Builder(tabs).create(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> !profile.profile.locked));
        offline.stop();
    }

    @Test
    public void aLinkOfAnotherHostWithAUserPathOpensInTheBrowser() throws Exception {
        String other = signIn("b");
        signIn("a");
        TabActivity tabs = openTabs();
        shadowOf(AppController.instance).clearNextStartedActivities();
        // The host is not the app's, so no profile for the user is opened and the URL goes out as
        // a started activity carrying the same data.
        tabs.navigator.openUrl("https://other.example/u/" + other, false);

        assertFalse(tabs.navigator.currentFragment() instanceof ProfileFragment
                && other.equals(((ProfileFragment) tabs.navigator.currentFragment()).getUserId()));
        Intent browser = shadowOf(AppController.instance).getNextStartedActivity();
        assertNotNull(browser);
        assertEquals(Uri.parse("https://other.example/u/" + other), browser.getData());
    }

    @Test
    @Config(shadows = {StandInCamera.Session.class, StandInCamera.Planes.class, StandInCamera.Muxer.class})
    public void aLongPressedLocalItemsTrashDeletesItOnceItsUndoSnackbarIsGone() throws Exception {
        // a capture records once a JVM (a later recording gets too few frames): the second is a copy of the first
        TabActivity tabs = CameraFragmentTest.record(30);
        // The recording is written in the background; the file must exist before it can be copied.
        waitFor(() -> !LansatorFiles.listLansatorFiles().isEmpty());
        File first = LansatorFiles.listLansatorFiles().get(0).file;
        // The copy, placed in the same folder under another name, gives the local list a second
        // item without a second recording.
        Files.copy(first.toPath(), new File(first.getParentFile(), "fy-1.jpg").toPath());
        GalleryFragment local = CameraFragmentTest.localList(tabs);
        File kept = local.itemAdapter.getModels().get(0).file;
        File capture = local.itemAdapter.getModels().get(1).file;
        // Run twice below: the long press selects only the second cell, the action mode title
        // shows the count "1", and the trash removes that item from the list at once while showing
        // the deleted snackbar.
        Runnable trashTheSecond = () -> {
            local.recyclerView.getChildAt(1).performLongClick();
            assertTrue(local.fastAdapter.getItem(1).isSelected() && !local.fastAdapter.getItem(0).isSelected());
            assertEquals("1", local.actionMode.actionMode.getTitle().toString());
            tabs.findViewById(R.id.item_delete).performClick();
            assertEquals(tabs.getString(R.string.m_DELETED_LANSATOR), ((TextView) local.snackbarHelper.snackbar.getView()
                    .findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
            assertEquals(Arrays.asList(kept), local.itemAdapter.getModels().stream().map(entry -> entry.file).toList());
        };

        trashTheSecond.run();
        // Undo brings the item back at position 1 and its file is untouched, since deletion only
        // happens when the snackbar expires.
        local.snackbarHelper.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> local.itemAdapter.getAdapterItemCount() == 2);
        assertTrue(capture.exists());
        assertEquals(capture, local.itemAdapter.getModels().get(1).file);

        trashTheSecond.run();
        // This time the snackbar is left to expire; after five seconds the trashed file is gone
        // and the kept one stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(capture.exists());
        assertTrue(kept.exists());
        assertEquals(Arrays.asList(kept), local.itemAdapter.getModels().stream().map(entry -> entry.file).toList());
    }

    @Test
    @Config(shadows = {StandInCamera.Session.class, StandInCamera.Planes.class, StandInCamera.Muxer.class}) // the recording test's sandbox: vislib binds to one
    public void trashingOneLocalItemKeepsTheOthersInTheList() throws Exception {
        signIn("t");
        // The kept capture is dated 60 s earlier, so the two have distinct timestamps.
        File kept = LocalCapture.recorded("kept", Color.RED, System.currentTimeMillis() - 60000);
        File trashed = LocalCapture.recorded("trashed", Color.BLUE, System.currentTimeMillis());
        try {
            TabActivity tabs = openTabs();
            GalleryFragment local = CameraFragmentTest.localList(tabs);
            List<File> files = local.itemAdapter.getModels().stream().map(entry -> entry.file).toList();
            // The view holder is found by the trashed file's position in the list as shown, so the
            // long press works whatever order the two captures take.
            local.recyclerView.findViewHolderForAdapterPosition(files.indexOf(trashed)).itemView.performLongClick();
            tabs.findViewById(R.id.item_delete).performClick();

            // the list the screen shows again when it comes back
            assertEquals(files.stream().filter(file -> !file.equals(trashed)).toList(),
                    local.getItems().stream().map(entry -> entry.file).toList());
        } finally {
            // the folder outlives the test in this sandbox
            kept.delete();
            // Both files are deleted even if an assertion fails, so later tests in this sandbox
            // start with an empty folder.
            trashed.delete();
        }
    }
}
