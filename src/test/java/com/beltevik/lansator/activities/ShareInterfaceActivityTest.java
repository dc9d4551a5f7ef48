/*
 * Drives ShareInterfaceActivity end to end through ACTION_SEND intents. Each test signs in first,
 * because the post uses the token in AppController.userProfile. It then builds the activity from
 * an intent carrying the file as data, as EXTRA_STREAM, or not at all, and taps the share button.
 * It waits for the dialog that marks the end of the post and cancels it, and only then reads the
 * result code, since the activity finishes from that cancel. The wake-lock test instead runs the
 * lifecycle down to destroy.
 */
package com.beltevik.lansator.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.LocalCapture;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TestApp;
import com.beltevik.lansator.TestServer;

import app.camera.CameraFragmentTest;
import app.camera.StandInCamera;
import app.config.AppConstants;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Another app sends a capture; with a target picked in the share panel, tapping post uploads it
 * (stand-in server on 127.0.0.1:8089), the target gets the item's link and the activity answers
 * RESULT_OK with the new item's id; a file sent by its path is left as it was. Without a file it answers RESULT_CANCELED at once.
 * Closing the screen lets go of the wake lock its share panel took.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ShareInterfaceActivityTest {

    @Test
    public void sentFileUploadsAndReturnsItsId() throws Exception {
        TestServer.start();
        // The nanoTime suffix makes the name differ between runs; the same string is used as the
        // sign-in name, the tokenId and the capture folder name.
        String name = "sharein" + System.nanoTime();
        AppController.userProfile.token = TestServer.signIn(name);
        AppController.userProfile.tokenId = name;
        // LocalCapture.make returns a folder, and the capture file inside it is what gets sent.
        File file = new File(LocalCapture.make(name), AppConstants.lansatorFile);
        // The file goes in as the intent's data, not as EXTRA_STREAM as in the other upload tests,
        // so both ways of handing over a file are exercised.
        Intent intent = new Intent(Intent.ACTION_SEND).setData(Uri.fromFile(file));
        // Registers one activity that answers ACTION_SEND with text/plain in the shadow package
        // manager, so the share panel has a target to list at position 0.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Send");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, send);
        ShareInterfaceActivity activity = Robolectric.buildActivity(ShareInterfaceActivity.class, intent).setup().get();

        // Opens the share panel and idles the main looper so the queued list work runs before the
        // first row is picked.
        activity.presenter.shareButton.performClick();
        ShadowLooper.idleMainLooper();
        activity.presenter.sharePopup.recyclerView.getChildAt(0).performClick();
        activity.findViewById(R.id.shareBtn).performClick();
        // Right after the tap the share button is already disabled while the post runs.
        assertFalse(activity.findViewById(R.id.shareBtn).isEnabled());
        // Polls for up to 30000 ms until a dialog appears, which happens once the post has
        // finished.
        TestApp.waitFor(30000, () -> ShadowDialog.getLatestDialog() != null);
        // Cancelling the dialog and idling the looper lets its cancel handling finish the activity
        // with a result.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        // The new item's id comes back in the result intent under the "message" extra.
        String id = Shadows.shadowOf(activity).getResultIntent().getStringExtra("message");
        // The started activity carries, in EXTRA_INTENT, the intent aimed at the picked target.
        Intent shared = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", shared.getPackage());
        // The shared text is the item's link, e.g. id "abc" gives a text ending in "/v/abc".
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("/v/" + id));
        // The server's details for the id name that same id under "a", so the upload really
        // reached it.
        assertTrue(TestServer.get(TestServer.API + "data/details/" + id + "?access_token="
                + AppController.userProfile.token).contains("\"a\":\"" + id + "\""));
    }

    @Test
    public void aCaptureSentAsContentUriIsTakenIn() throws Exception {
        String name = TestApp.signIn("sharecontent");
        // The capture is copied into the cache directory and offered through the FileProvider
        // authority, so the activity has to read it through the content resolver rather than by
        // path.
        File sent = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".fyu");
        Files.copy(new File(LocalCapture.make(name), AppConstants.lansatorFile).toPath(), sent.toPath());
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.beltevik.lansator.fileprovider.app", sent);
        ShareInterfaceActivity activity = Robolectric.buildActivity(ShareInterfaceActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri)).setup().get();

        activity.findViewById(R.id.shareBtn).performClick();
        assertTrue(TestApp.waitFor(30000, () -> ShadowDialog.getLatestDialog() != null));
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
    }

    @Test
    @Config(shadows = {StandInCamera.Session.class, StandInCamera.Planes.class, StandInCamera.Muxer.class})
    public void aRecordingSentAsAFileUriIsPostedAndLeftAsItWas() throws Exception {
        // The sent file is the first item in the camera tab's local list after a recording made by
        // CameraFragmentTest.
        File sent = CameraFragmentTest.localList(CameraFragmentTest.record(30)).itemAdapter.getModels().get(0).file;
        // The bytes are kept so the file can be compared after posting.
        byte[] before = Files.readAllBytes(sent.toPath());
        // the camera tab's stand-in token was signed out; signed in again, with the profile's photo as stored
        TestApp.signIn("sharefile");
        AppController.userProfile.thumbnail = "";
        ShareInterfaceActivity activity = Robolectric.buildActivity(ShareInterfaceActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sent))).setup().get();

        activity.findViewById(R.id.shareBtn).performClick();
        // This post waits up to 60000 ms, twice the other tests' limit.
        assertTrue(TestApp.waitFor(60000, () -> ShadowDialog.getLatestDialog() != null));
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        // Posting must not rewrite the sent file: its bytes are compared one by one.
        assertArrayEquals(before, Files.readAllBytes(sent.toPath()));
    }

    @Test
    public void aFileThatIsNoCaptureIsRefusedWithItsMessage() throws Exception {
        TestApp.signIn("sharetext");
        // A plain text file that is no capture.
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
        Files.write(text.toPath(), "just a note".getBytes());
        ShareInterfaceActivity activity = Robolectric.buildActivity(ShareInterfaceActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(text))).setup().get();

        activity.findViewById(R.id.shareBtn).performClick();

        // No dialog is awaited here: the activity finishes on its own once the file is refused.
        assertTrue(TestApp.waitFor(30000, activity::isFinishing));
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
        assertEquals("corrupt data", Shadows.shadowOf(activity).getResultIntent().getStringExtra("message"));
    }

    @Test
    public void closingTheScreenReleasesItsWakeLock() throws Exception {
        String name = TestApp.signIn("sharelock");
        File file = new File(LocalCapture.make(name), AppConstants.lansatorFile);
        ActivityController<ShareInterfaceActivity> screen = Robolectric.buildActivity(ShareInterfaceActivity.class,
                new Intent(Intent.ACTION_SEND).setData(Uri.fromFile(file))).setup();
        // setup() alone takes the wake lock, before anything is tapped.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Runs the lifecycle down to destroy.
        screen.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void noFileIsRefused() {
        // The intent carries neither data nor EXTRA_STREAM, so the activity is already finishing
        // when setup returns.
        ShareInterfaceActivity activity = Robolectric.buildActivity(ShareInterfaceActivity.class,
                new Intent(Intent.ACTION_SEND)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
    }
}
