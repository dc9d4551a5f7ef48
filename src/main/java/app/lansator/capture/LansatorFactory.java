/*
 * Wraps the native Lansator type with two stateless static helpers. One fills a new instance with
 * fixed file names, frame limits, frame rates, stabilization, ISO and quality settings, plus
 * identifiers from DeviceIdProvider. The other loads a saved instance from a magic file inside a
 * directory named by its id. Both depend on the native library the static block loads when the
 * class initializes.
 */
package app.lansator.capture;

import app.util.AppUtils;
import app.render.queue.util.DeviceIdProvider;
import app.util2.StringUtil;

import beltevik.vislib.Lansator;
import beltevik.vislib.LansatorFrameInformationVec;

import java.io.File;

/**
 * Builds Lansator objects with fixed capture defaults and loads saved ones from their directories.
 */
public class LansatorFactory {
    static {
        // Runs once when the class initializes, so the native library is loaded before any Lansator
        // is created here.
        System.loadLibrary("vislib_jni");
    }

    /**
     * setDefaultValues runs first so that every explicit setter after it overrides the defaults;
     * moving it later would undo them. File names are bare names with no directory, and the frame
     * count and empty timestamp vector describe a recording not yet started.
     */
    public static Lansator createDefaultLansator() {
        Lansator lansator = new Lansator();
        lansator.setDefaultValues();
        lansator.setCameraFile("lansator_raw.mp4");
        lansator.setNumberOfCameraFrames(0);
        lansator.setWhetherRecordedWithFrontCamera(false);
        lansator.setFrameTimestamps(new LansatorFrameInformationVec());
        lansator.setProcessedFile("lansator_mjpeg.mp4");
        lansator.setOffsetsFile("offsets.dat");
        lansator.setMotionFile("motion.dat");
        lansator.setMaxNumberFrames(300);
        lansator.setMaxReadyForMoreMediaDataCheckFails(5);
        lansator.setCameraFPSIndicatorFrameWindowSize(100);
        lansator.setPostProcessingWidth(320);
        lansator.setStabilizationSmoothingIterations(200);
        lansator.setStabilizationSmoothingRange(1);
        lansator.setMaxStabilizationMotion(40);
        lansator.setMaxLowFPSISOValue(100);
        lansator.setMinHighFPSISOValue(320);
        lansator.setNumFramesToCrop(3);
        lansator.setCurrentVersionNumber(34);
        lansator.setMJPEGVideoFPS(10);
        lansator.setH264RecordingVideoFPS(30);
        lansator.setH264UploadVideoFPS(15);
        lansator.setReadyForMoreMediaDataSleepTime(0.01f);
        lansator.setMaxStabilizationAngle(0.5f);
        lansator.setLansatorQuality(0.85f);
        lansator.setAverageISOValue(0.0f);
        lansator.setApplyFaceDetectionForStabilization(false);
        lansator.setWriteMJPEGLansatorUsingGPU(true);
        lansator.setEnableStandardUnsharpenFilter(false);
        lansator.setWasRecordedInNightMode(false);
        String deviceId = DeviceIdProvider.getDeviceId();
        // The device ID is set only when the provider returns one, leaving whatever
        // setDefaultValues chose otherwise; the unique ID below is always set.
        if (deviceId != null) {
            lansator.setDeviceID(deviceId);
        }
        lansator.setUniqueDeviceID(DeviceIdProvider.getUniqueId());
        lansator.setAppVersionUsedToRecord("2020.1.0");
        return lansator;
    }

    /**
     * Reads "<lansatorId>/lansator.magic", e.g. "abc" gives "abc/lansator.magic". A missing file logs a
     * warning and returns false, the same result as a failed load.
     */
    public static boolean loadFromMagicFile(Lansator lansator, String lansatorId) {
        String filename = StringUtil.appendTwo(StringUtil.newBuilder(lansatorId), File.separator, "lansator.magic");
        File file = new File(filename);
        if (file.exists()) {
            // Passes the native load result through unchanged.
            return lansator.loadFromMagicFile(filename);
        }
        AppUtils.logWarning("readFromFilePath", "No file found: " + filename);
        return false;
    }
}
