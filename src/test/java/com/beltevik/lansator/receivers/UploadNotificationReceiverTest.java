/*
 * Posts local captures from EnhanceShareFragment while the server refuses the upload's "done",
 * through its refusedone switch. The tests then check UploadNotifier's notifications. failedPost
 * opens the capture, optionally saves an edited copy, turns the switch on, taps share, waits for
 * the retry notification and turns the switch off again, so a later retry can succeed. Sending
 * that notification's content intent must upload the item again, and sending its delete intent
 * must remove the edited copy.
 */
package com.beltevik.lansator.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import app.feed2.UploadNotifier;
import app.lansator.core.LansatorDataManager;
import app.lansator.editor.share.EnhanceShareFragment;
import app.lansator.editor.share.ShadowGLES20Buffers;
import app.config.AppConstants;
import app.model2.FileRecord;
import app.util.AppUtils;

import beltevik.vislib.LansatorContainerType;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.LocalCapture;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TestApp;
import com.beltevik.lansator.TestServer;
import com.beltevik.lansator.activities.TabActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A post from EnhanceShareFragment whose "done" the server refuses (its refusedone switch) ends in
 * UploadNotifier's retry notification, as does one that fails before its upload starts. Its content
 * intent, sent to UploadNotificationReceiver, uploads the item again; its delete intent (the
 * notification dismissed) drops the edited copy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowGLES20Buffers.class)
public class UploadNotificationReceiverTest {

    /**
     * Kept from failedPost so a test can check the edited copy's outputFile afterwards.
     */
    EnhanceShareFragment fragment;

    @Before
    public void managerOfThisApplication() {
        // The static manager outlives a test, while each test runs with a new application, so it
        // is cleared before each one.
        UploadNotifier.notificationManager = null;
    }

    /**
     * Finds a posted notification whose title or text equals the given string; String.valueOf
     * turns a missing extra into "null" instead of failing.
     */
    static Notification notification(String text) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    || text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    /**
     * Posts "on=1" or "on=0" to the server's refusedone switch for the signed-in user.
     */
    static void refuseDone(String on) throws Exception {
        TestServer.post(TestServer.API + "uploads/refusedone?access_token=" + AppController.userProfile.token, "on=" + on);
    }

    /** Opens a local capture for posting, optionally saves an edited copy, and posts it with its "done" refused by the server. */
    Notification failedPost(String name, boolean edited) throws Exception {
        File capture = LocalCapture.make(name);
        TabActivity tabs = TestApp.openTabs();
        tabs.navigator.openLocalLansatorDetail(capture.getAbsolutePath(), "localLansatorPreview", true);
        // Waits until the fragment is current and its editor has been created, since saving and
        // sharing need it.
        assertTrue(TestApp.waitFor(30000, () -> tabs.navigator.currentFragment() instanceof EnhanceShareFragment
                && ((EnhanceShareFragment) tabs.navigator.currentFragment()).editor != null));
        fragment = (EnhanceShareFragment) tabs.navigator.currentFragment();
        if (edited) {
            // Saving first leaves an edited copy at fragment.outputFile.
            fragment.saveClickListener.onClick(null);
        }
        // Share is only tapped once the fragment enables it.
        assertTrue(TestApp.waitFor(30000, () -> fragment.shareButton.isEnabled()));
        fragment.descriptionText.setText("retried " + name);
        refuseDone("1");
        fragment.shareButton.performClick();
        String retry = RuntimeEnvironment.getApplication().getString(R.string.m_UPLOAD_REATTEMPT);
        // Waits up to 120000 ms for the reattempt notification, then switches refusal off so the
        // retry can succeed.
        assertTrue(TestApp.waitFor(120000, () -> notification(retry) != null));
        refuseDone("0");
        return notification(retry);
    }

    @Test
    public void retryFromNotificationUploadsAgain() throws Exception {
        String name = TestApp.signIn("retry");
        Notification failed = failedPost(name, false);
        // The failed upload reports before it empties the working directory that the retry opens
        // again: a retry sent in between loses its files.
        FileRecord record = (FileRecord) shadowOf(failed.contentIntent).getSavedIntent().getSerializableExtra("retry");
        File workingDir = new LansatorDataManager(new File(record.absolutePath)).getWorkingDir();
        // Waits until the working directory is missing or empty, so the failed upload has finished
        // clearing it.
        assertTrue(TestApp.waitFor(() -> workingDir.list() == null || workingDir.list().length == 0));

        // The content intent reaches UploadNotificationReceiver, which uploads again.
        failed.contentIntent.send();

        String done = RuntimeEnvironment.getApplication().getString(R.string.m_LANSATOR_EDIT_SUCCESS);
        assertTrue(TestApp.waitFor(60000, () -> notification(done) != null));
        // The success notification's data URI ends in the new item's id.
        String id = shadowOf(notification(done).contentIntent).getSavedIntent().getData().getLastPathSegment();
        // The details carry "retried <name>", so the retry sent the description typed before the
        // failure.
        assertTrue(TestServer.get(TestServer.API + "data/details/" + id + "?access_token=" + AppController.userProfile.token)
                .contains("retried " + name));
    }

    @Test
    public void aPostFailingBeforeItsUploadStartsEndsInTheRetryNotification() throws Exception {
        String name = TestApp.signIn("unsent");
        File capture = LocalCapture.make(name);
        // a recording whose video is gone: its processing fails before anything is sent
        Files.write(new File(capture, "lansator.magic").toPath(), "{\"camera_frames\":30,\"camera_file\":\"lansator_raw.mp4\"}".getBytes());
        // Composes the folder into the capture file as a RECORDED container, so it opens like a
        // recording.
        AppUtils.composeFromDir(capture.getPath(), new File(capture, AppConstants.lansatorFile), LansatorContainerType.RECORDED);
        TabActivity tabs = TestApp.openTabs();
        tabs.navigator.openLocalLansatorDetail(capture.getAbsolutePath(), "localLansatorPreview", true);
        assertTrue(TestApp.waitFor(30000, () -> tabs.navigator.currentFragment() instanceof EnhanceShareFragment
                && ((EnhanceShareFragment) tabs.navigator.currentFragment()).shareButton.isEnabled()));

        ((EnhanceShareFragment) tabs.navigator.currentFragment()).shareButton.performClick();

        String oops = RuntimeEnvironment.getApplication().getString(R.string.m_UPLOAD_OOPS);
        // The OOPS notification still has a content intent, so the failed post can be retried from
        // it.
        assertTrue(TestApp.waitFor(30000, () -> notification(oops) != null));
        assertTrue(notification(oops).contentIntent != null);
    }

    @Test
    public void retryNotificationCanBeSwipedAway() throws Exception {
        Notification failed = failedPost(TestApp.signIn("swipe"), false);
        // FLAG_ONGOING_EVENT is clear, so the notification can be dismissed.
        assertEquals(0, failed.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void dismissedRetryDropsTheEditedCopy() throws Exception {
        String name = TestApp.signIn("dismiss");
        Notification failed = failedPost(name, true);
        assertTrue(fragment.outputFile.exists());

        // Sending the delete intent stands for the user dismissing the notification.
        failed.deleteIntent.send();

        assertTrue(TestApp.waitFor(() -> !fragment.outputFile.exists()));
    }
}
