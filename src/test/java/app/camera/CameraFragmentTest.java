/*
 * Drives the camera tab of TabActivity under Robolectric and checks opening, camera switching,
 * recording, listing, preview, deletion, the tutorial player and permission handling.
 * openCameraTab registers a back camera and both motion sensors, grants or denies permissions,
 * then starts the activity. openWithSurface and openRecorder answer the permission request and
 * hand the preview its surface. record taps the record button, feeds frames from StandInCamera
 * while advancing the main looper's clock, then taps again. waitFor polls conditions without
 * failing, so each test asserts on its own afterwards.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.drawable.RippleDrawable;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.activities.TabActivity;
import com.beltevik.lansator.videoplayer.SimplePlayerActivity;
import com.beltevik.sdk.viewer.view.LocalAppLansatorView;

import app.camera.capture.SensorMonitor;
import app.feed2.LansatorFiles;
import app.gallery.GalleryFragment;
import app.gallery.ProfileFragment;
import app.lansator.core.BundleLoader;
import app.lansator.core.LansatorContainer;
import app.model2.CacheEntry;
import app.render.encode.FrameEncoder;
import app.ui.grid.GridItem;
import app.ui.LocalLansatorPreviewFragment;
import app.util.MediaUtils;

import com.beltevik.lansator.TestApp;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The camera tab (action com.lansator.action.RECORD) on Robolectric's camera2 and sensor shadows:
 * one back camera registered here, gyroscope and accelerometer present.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CameraFragmentTest {

    /**
     * The four arrow views inside arrowsLayout, checked for animations during recording and
     * cancelled after the stop.
     */
    static final int[] ARROWS = {R.id.arrowR, R.id.arrowL, R.id.arrowT, R.id.arrowB};

    /**
     * Polls for at most 10 seconds. Each round moves the main looper's clock 50 ms and sleeps 20
     * ms of real time so background threads can progress. A timeout just returns.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // One last idle runs tasks posted during the final round.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds a full-level camera [id] facing [facing], its sensor turned by [orientation] degrees, with two YUV output sizes. */
    static void addCamera(String id, int facing, int orientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // The stream map offers two YUV_420_888 outputs, 1920x1080 and 1280x720.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1920, 1080))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720)).build());
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    static TabActivity openCameraTab(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        AppController.userProfile.token = "camera-test";
        // Camera "0" faces back with its sensor at 90 degrees. Tests that need a second camera add
        // it before calling this.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        // Both motion sensors are present, unlike withoutAGyroscopeTheTabOpensAndSaysSo, which
        // adds none.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Granting or denying both permissions at the application level decides what permission
        // checks answer when the activity starts.
        if (granted) shadowOf(app).grantPermissions(permissions); else shadowOf(app).denyPermissions(permissions);
        Intent intent = new Intent("com.lansator.action.RECORD").setClass(app, TabActivity.class);
        // setup() runs the activity through create, start and resume, so the camera fragment is
        // attached when this returns.
        return Robolectric.buildActivity(TabActivity.class, intent).setup().get();
    }

    /** The user's answer to the permissions the screen asked for last. */
    static void answerPermissions(TabActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every permission in the request gets the same answer, granted or denied.
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Idling runs what the result callback posted to the main thread, such as a dialog or the
        // camera's opening.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the tab, gives the user's answer to its permissions, and the preview's TextureView its surface as the host does. */
    static CameraFragment openWithSurface(boolean granted, int answer) {
        TabActivity activity = openCameraTab(granted);
        CameraFragment fragment = (CameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        answerPermissions(activity, answer);
        ViewGroup preview = fragment.getView().findViewById(R.id.cameraXPreview);
        ((TextureView) preview.getChildAt(0)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(false), 1080, 1920);
        return fragment;
    }

    @Test
    public void withACameraTheTabOpensItAndFadesInThePreview() throws InterruptedException {
        CameraFragment fragment = openWithSurface(true, PackageManager.PERMISSION_GRANTED);
        ViewGroup preview = fragment.getView().findViewById(R.id.cameraXPreview);

        // The preview's fade ends at alpha 1, which is what this waits for.
        waitFor(() -> preview.getAlpha() == 1f);

        assertTrue(CameraFragment.checkReady(fragment));
        assertEquals(1f, preview.getAlpha(), 0f);
    }

    @Test
    public void theSwitchButtonOpensTheFrontCamera() throws InterruptedException {
        // A front camera with its sensor at 270 degrees is added before the tab opens, so the
        // switch button has a second camera.
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, 270);
        CameraFragment fragment = openWithSurface(true, PackageManager.PERMISSION_GRANTED);
        waitFor(() -> CameraFragment.checkReady(fragment));

        tap(fragment.cameraOverlay.switchCameraButton);
        // After the switch, the fragment must reach ready again, now on the front camera.
        waitFor(() -> CameraFragment.checkReady(fragment));

        assertTrue(CameraFragment.checkReady(fragment));
    }

    /** A tap on the view through the window, as the user's finger gives it; the tap is confirmed once no second one follows. */
    static void tap(View view) {
        TestApp.tap(view, SystemClock.uptimeMillis());
        // Advancing 400 ms of clock passes the platform's 300 ms double-tap timeout, so the single
        // tap is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Opens the camera tab on the stand-in camera and records [frames] frames between two taps on the record button. */
    public static TabActivity record(int frames) throws InterruptedException {
        CameraFragment fragment = openRecorder();
        record(fragment, frames, () -> {});
        return (TabActivity) fragment.requireActivity();
    }

    /** Opens the camera tab on the stand-in camera, with its preview shown. */
    static CameraFragment openRecorder() throws InterruptedException {
        StandInCamera.addEncoder();
        // The list reads the folder the capture is written to (both are fixed when first used),
        // which lies in external storage, as on a device.
        MediaUtils.publicFyusesDir = LansatorFiles.lansatorDirectory;
        // External storage is set to the grandparent of the capture folder, so that folder lies
        // inside it.
        ShadowEnvironment.setExternalStorageDirectory(LansatorFiles.lansatorDirectory.getParentFile().getParentFile().toPath());
        TabActivity activity = openCameraTab(true);
        CameraFragment fragment = (CameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        ViewGroup preview = fragment.getView().findViewById(R.id.cameraXPreview);
        ((TextureView) preview.getChildAt(0)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(false), 1080, 1920);
        // Returns only once the preview is fully shown, so recording starts on a running camera.
        waitFor(() -> preview.getAlpha() == 1f);
        return fragment;
    }

    /** Records [frames] frames between two taps on the record button; [whileRecording] runs before the second. */
    static void record(CameraFragment fragment, int frames, Runnable whileRecording) throws InterruptedException {
        // while recording, the arrows' animations restart each other: frames come only as the clock runs, as on a device
        ShadowChoreographer.setPaused(true);
        // Looked up before recording so its visibility can be checked after the stop.
        View arrows = fragment.getView().findViewById(R.id.arrowsLayout);
        tap(fragment.cameraOverlay.recordButton);
        // the record button turns once the capture has started; the camera moves and the stop comes after that
        waitFor(() -> fragment.cameraOverlay.recordButton.getAnimation() != null);
        // Fails here if the capture has not started within waitFor's 10 seconds.
        assertNotNull(fragment.cameraOverlay.recordButton.getAnimation());
        for (int i = 0; i < frames; i++) {
            // Each frame advances the clock 33 ms, about 30 frames a second, and sleeps 30 ms of
            // real time for the recording threads. For example, 30 frames cover about one second
            // of clock.
            StandInCamera.frame();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            Thread.sleep(30);
        }
        whileRecording.run();
        tap(fragment.cameraOverlay.recordButton);
        // the stop hides the arrows, which a device then no longer draws; Robolectric runs their animations on, so they end here
        waitFor(() -> !arrows.isShown());
        assertFalse(arrows.isShown());
        // Each arrow's runner is read from its view shadow by field name. A null runner means that
        // arrow has nothing running.
        for (int arrow : ARROWS) {
            Object runner = ReflectionHelpers.getField(Shadow.extract(arrows.findViewById(arrow)), "animationRunner");
            if (runner != null) ReflectionHelpers.callInstanceMethod(runner, "cancel");
        }
        // Unpausing the choreographer restores normal frame timing for later steps.
        ShadowChoreographer.setPaused(false);
    }

    /** The own profile's local captures tab, once it lists a capture. */
    public static GalleryFragment localList(TabActivity activity) throws InterruptedException {
        // Waits until the capture file is on disk before the list is opened.
        waitFor(() -> !LansatorFiles.listLansatorFiles().isEmpty());
        activity.showTab(TabActivity.Tab.PROFILE);
        shadowOf(Looper.getMainLooper()).idle();
        ProfileFragment profile = (ProfileFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Selecting the user-post tab shows the local captures list in the profile's fragment
        // holder.
        profile.userPostTab.select();
        GalleryFragment local = (GalleryFragment) profile.fragmentHolder.currentFragment();
        // Waits until the first row is a grid item's holder rather than some other kind of view.
        waitFor(() -> local.recyclerView.getChildCount() > 0 && local.recyclerView.getChildViewHolder(
                local.recyclerView.getChildAt(0)) instanceof GridItem.GridViewHolder);
        return local;
    }

    @Test
    @Config(shadows = {StandInCamera.Session.class, StandInCamera.Planes.class, StandInCamera.Muxer.class})
    public void aRecordingLeavesANewLocalItemWhichItsPreviewDeletes() throws InterruptedException {
        // the class's tests share the capture folder (fixed when first used): an earlier test's capture would be listed in place of this one's
        for (CacheEntry earlier : LansatorFiles.listLansatorFiles()) earlier.file.delete();
        TabActivity tabs = record(30);
        GalleryFragment local = localList(tabs);
        List<CacheEntry> items = local.itemAdapter.getModels();
        // Exactly one item means only this test's capture is listed.
        assertEquals(1, items.size());
        File capture = items.get(0).file;
        assertTrue(capture.getName().startsWith("fy-"));
        // The fy- prefix and the container check show that the file is a capture, not some other
        // file.
        assertTrue(BundleLoader.isLansatorFile(capture));

        // A click on the first row opens the capture's preview.
        local.recyclerView.getChildAt(0).performClick();
        assertTrue(TestApp.waitFor(() -> tabs.navigator.currentFragment() instanceof LocalLansatorPreviewFragment));
        // the Share label shows: the button's foreground is a touch ripple, not a white mask over the label
        LocalLansatorPreviewFragment preview = (LocalLansatorPreviewFragment) tabs.navigator.currentFragment();
        assertTrue(preview.shareButton.getForeground() instanceof RippleDrawable);
        // the delete comes once the capture plays: opening it first processes the container, which is then written back
        assertTrue(TestApp.waitFor(() -> preview.localLansatorView.display.lansatorAdapter != null));
        preview.deleteButton.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Deleting removes the file and goes back to the profile screen.
        assertTrue(TestApp.waitFor(() -> !capture.exists() && tabs.navigator.currentFragment() instanceof ProfileFragment));
        GalleryFragment list = (GalleryFragment) ((ProfileFragment) tabs.navigator.currentFragment()).fragmentHolder.currentFragment();
        // The list empties once the deleted file drops out of it.
        assertTrue(TestApp.waitFor(() -> list.itemAdapter.getModels().isEmpty()));
    }

    @Test
    @Config(shadows = {StandInCamera.Session.class, StandInCamera.Planes.class, StandInCamera.Muxer.class})
    public void theRecordButtonShowsAgainAndRecordsASecondCaptureInTheSameVisit() throws InterruptedException {
        // Counts captures left by earlier tests in the shared folder, so only new ones are
        // compared.
        int before = LansatorFiles.listLansatorFiles().size();
        CameraFragment fragment = openRecorder();
        View tutorial = fragment.getView().findViewById(R.id.smallTutorial);
        View arrows = fragment.getView().findViewById(R.id.arrowsLayout);
        // The tutorial window shows before any recording starts.
        assertTrue(tutorial.isShown());
        // while recording, the tutorial window is hidden and the four arrows are animated
        Runnable recording = () -> {
            assertFalse(tutorial.isShown());
            assertTrue(arrows.isShown());
            for (int arrow : ARROWS) {
                assertNotNull(arrows.findViewById(arrow).getAnimation());
            }
        };
        record(fragment, 30, recording);
        // Waits for the first capture to be written before the second recording starts.
        waitFor(() -> LansatorFiles.listLansatorFiles().size() == before + 1);
        // The record button shows again after the first stop, so a second capture can start in the
        // same visit.
        assertTrue(fragment.cameraOverlay.recordButton.isShown());
        record(fragment, 30, recording);
        waitFor(() -> LansatorFiles.listLansatorFiles().size() == before + 2);

        assertEquals(before + 2, LansatorFiles.listLansatorFiles().size());
    }

    @Test
    @Config(shadows = {StandInCamera.Session.class, StandInCamera.Planes.class, StandInCamera.Muxer.class})
    public void aRecordingsPreviewStartsItsDisplayWithItsFrames() throws InterruptedException {
        TabActivity tabs = record(30);
        GalleryFragment local = localList(tabs);
        File capture = local.itemAdapter.getModels().get(0).file;
        // The camera frame count is read directly from the capture's container, to compare with
        // what the display loads.
        int frames = new LansatorContainer(capture).getLansatorDataBundle().getLansator().getNumberOfCameraFrames();
        // Taps through the window, as a finger would, instead of calling performClick.
        TestApp.tap(local.recyclerView.getChildAt(0), SystemClock.uptimeMillis());
        assertTrue(TestApp.waitFor(() -> tabs.navigator.currentFragment() instanceof LocalLansatorPreviewFragment));
        LocalAppLansatorView view = ((LocalLansatorPreviewFragment) tabs.navigator.currentFragment()).localLansatorView;

        assertTrue(TestApp.waitFor(() -> view.display.lansatorAdapter != null));
        // The display's data has as many frames as the container recorded.
        assertEquals(frames, view.display.lansatorAdapter.lansator.getFrameCount());
    }

    @Test
    @Config(shadows = {StandInCamera.Session.class, StandInCamera.Planes.class, StandInCamera.Muxer.class})
    public void aRecordingOfTooFewFramesLeavesNoItemAndSaysSo() throws InterruptedException {
        int before = LansatorFiles.listLansatorFiles().size();
        // Three frames are too few for a capture.
        record(3);
        String message = RuntimeEnvironment.getApplication().getString(R.string.m_CAMERACONTROLLER_ENOUGH_DATA_2);
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // The resolved string comes from the default English resources.
        assertTrue(message.startsWith("Not enough"));
        // No file is added for the rejected recording.
        assertEquals(before, LansatorFiles.listLansatorFiles().size());
    }

    @Test
    public void theTutorialButtonPlaysTheTutorialToItsEnd() throws InterruptedException {
        TabActivity activity = openCameraTab(true);
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        CameraFragment fragment = (CameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The tutorial button starts the player activity, which the camera tab records as its next
        // started intent.
        fragment.getView().findViewById(R.id.smallTutorial).performClick();

        long opened = System.currentTimeMillis(); // before the player's start, during which it may already play
        SimplePlayerActivity player = Robolectric.buildActivity(SimplePlayerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The surface's background is cleared when playback shows, and the player then finishes on
        // its own.
        assertTrue(TestApp.waitFor(() -> player.surfaceView.getBackground() == null));
        assertTrue(TestApp.waitFor(player::isFinishing));
        // the placeholder's movie header names one second
        assertTrue(System.currentTimeMillis() - opened >= 1000);
    }

    @Test
    public void withoutAnEncoderTheRecordingThreadStillEnds() throws InterruptedException {
        // no H.264 encoder here, so the encoder's setup fails
        FrameEncoder encoder = new FrameEncoder(1280, 720, true, false);
        encoder.outputFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "capture.mp4");
        encoder.start();
        // awaitReady returns even when the encoder's setup fails. The join waits at most 5
        // seconds.
        encoder.awaitReady();
        encoder.join(5000);

        // The thread has ended, not hung after the failed setup.
        assertFalse(encoder.isAlive());
    }

    @Test
    public void aClosedSensorMonitorUnregistersItsSensorsAndEndsItsThread() throws InterruptedException {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        SensorMonitor monitor = new SensorMonitor();
        // Building the monitor registers its listener with the sensor manager.
        assertTrue(shadowOf(sensors).hasListener(monitor.sensorListener));

        monitor.close();
        // close() ends the sensor thread, so the join returns before its 5-second limit.
        monitor.sensorThread.join(5000);

        assertFalse(shadowOf(sensors).hasListener(monitor.sensorListener));
        assertFalse(monitor.sensorThread.isAlive());
    }

    @Test
    public void withoutAGyroscopeTheTabOpensAndSaysSo() {
        // No sensors are added here, so no gyroscope is present.
        AppController.userProfile.token = "camera-test";
        Intent intent = new Intent("com.lansator.action.RECORD").setClass(RuntimeEnvironment.getApplication(), TabActivity.class);
        TabActivity activity = Robolectric.buildActivity(TabActivity.class, intent).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CameraFragment);
        assertEquals(activity.getString(R.string.m_GYROSCOPE_NOT_AVAILABLE_WARNING_DESCR),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withoutCameraPermissionTheAppsPromptIsShown() {
        TabActivity activity = openCameraTab(false);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // With permissions denied at start, the tab asks for them, including the camera.
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.CAMERA));

        answerPermissions(activity, PackageManager.PERMISSION_DENIED);

        // After the denial, the app shows its own AlertDialog rather than opening the camera.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
    }

    @Test
    public void withoutCameraPermissionTheCameraIsNotOpened() throws InterruptedException {
        CameraFragment fragment = openWithSurface(false, PackageManager.PERMISSION_DENIED);
        // checkReady never becomes true here, so this waits the full 10 seconds before the
        // assertion.
        waitFor(() -> CameraFragment.checkReady(fragment));

        assertFalse(CameraFragment.checkReady(fragment));
    }
}
