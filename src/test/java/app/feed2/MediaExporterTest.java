/*
 * Before each test, openItem clears FileProvider's cache, grants write access to external storage
 * and opens a 64x48 uploaded item full screen, waiting until its data is ready and its options
 * view takes clicks. Each test calls export with a menu entry id. export taps options, then menu
 * row 6, then that entry, waits up to 30 s for exportTask to finish, confirms the share dialog and
 * returns the ACTION_SEND intent inside the chooser. The tests then check the MIME type and the
 * file at exportTask.outputPath.
 */
package app.feed2;

import static com.beltevik.lansator.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.camera.StandInCamera;
import app.ui.FullscreenFragment;
import app.ui.FullscreenFragmentTest;
import app.ui.FullscreenViewerTest;
import app.ui.callbacks.SimplePopupDialog;

import com.beltevik.lansator.R;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Against the stand-in server: an item opened full screen is exported from its options menu (export, then a
 * GIF or video entry) by MediaExporter, and the share dialog hands the written file to the chosen target.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.Muxer.class, StandInEncoderSurface.TextureSurface.class,
        StandInEncoderSurface.InputSurfaceCodec.class, StandInEncoderSurface.Gl.class})
public class MediaExporterTest {
    // The activity hosting the item screen; it is used to read strings and to capture the activity
    // the share dialog starts.
    FullscreenFragmentTest.Host host;
    FullscreenFragment screen;

    @Before
    public void openItem() throws Exception {
        // the file provider keeps the storage roots of the first test that used it
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A 64x48 item keeps export short; the video test expects 12 frames from it.
        screen = FullscreenFragmentTest.open(FullscreenViewerTest.uploadedItem("export", "export me", 64, 48));
        host = (FullscreenFragmentTest.Host) screen.getActivity();
        assertTrue("item not loaded", waitFor(() -> screen.lansatorView.lansatorData != null
                && screen.lansatorView.lansatorData.ready && screen.optionsView.hasOnClickListeners()));
    }

    @Test
    public void gifExportFromTheItemMenuIsSharedAsAGif() throws Exception {
        // the high quality entry: the host's bitmaps can't be drawn through the low quality's scaling matrix
        Intent shared = export(8);
        assertEquals("image/gif", shared.getType());
        byte[] gif = Files.readAllBytes(new File(screen.exportTask.outputPath).toPath());
        // Every GIF file begins with "GIF87a" or "GIF89a", so its first four bytes are always
        // "GIF8".
        assertEquals("GIF8", new String(gif, 0, 4, "US-ASCII"));
    }

    @Test
    public void videoExportFromTheItemMenuIsSharedAsAVideo() throws Exception {
        // Registers an encoder before the video export; the GIF export runs without one.
        StandInCamera.addEncoder();
        Intent shared = export(10);
        assertEquals("video/mp4", shared.getType());
        MediaMetadataRetriever video = new MediaMetadataRetriever();
        video.setDataSource(screen.exportTask.outputPath);
        // the 12 frames the exporter picks from the item
        assertEquals("12", video.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
    }

    /** Opens the item's menu, taps export and then the entry with this id; returns what the share dialog sends. */
    private Intent export(long entry) throws Exception {
        screen.optionsView.performClick();
        tapLatestMenuRow(6);
        tapLatestMenuRow(entry);
        // exportTask runs as an AsyncTask; the share dialog is only shown once it has finished, so
        // the dialog checks must wait for that.
        assertTrue("export did not finish", waitFor(30000, () -> screen.exportTask.getStatus() == AsyncTask.Status.FINISHED));
        assertEquals(host.getString(R.string.m_SHARE_WITH_FRIENDS),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The share dialog starts a chooser, and the actual send intent is carried inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertNotNull("nothing shared", chooser);
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.beltevik.lansator.fileprovider.app", stream.getAuthority());
        // The path must end with the output file's name, which ties the shared content URI to the
        // file the exporter wrote.
        assertTrue(stream.getPath(), stream.getPath().endsWith(new File(screen.exportTask.outputPath).getName()));
        return shared;
    }

    // Stops after the first matching row and fails with the action id if no attached row matched.
    // The looper is idled before the search so the popup is shown, and after the click so its
    // effects run.
    private void tapLatestMenuRow(long action) {
        ShadowLooper.idleMainLooper();
        SimplePopupDialog<?> menu = (SimplePopupDialog<?>) Shadows.shadowOf(host.getApplication()).getLatestPopupWindow();
        RecyclerView rows = menu.recyclerView;
        boolean tapped = false;
        for (int i = 0; i < rows.getChildCount() && !tapped; i++) {
            if (menu.adapter.getAdapterItem(rows.getChildAdapterPosition(rows.getChildAt(i))).getIdentifier() == action) {
                rows.getChildAt(i).performClick();
                tapped = true;
            }
        }
        assertTrue("no menu row " + action, tapped);
        ShadowLooper.idleMainLooper();
    }
}
