/*
 * Opens a lansator capture from a file or directory and loads it into a data bundle only when
 * first needed. Loading tries the container file first. If that file is missing, it falls back to
 * legacy magic files in the same folder, plus an optional tween file for the frame blender. Each
 * accessor and query below goes through getLansatorDataBundle, so the first of them to be called
 * does the loading.
 */
package app.lansator.core;

import android.util.Log;

import app.lansator.capture.LansatorFactory;

import app.util.AppUtils;

import beltevik.vislib.FrameBlender;
import beltevik.vislib.Lansator;
import beltevik.vislib.LansatorContainerType;
import beltevik.vislib.LansatorDataBundle;

import java.io.File;

@SuppressWarnings("FieldCanBeLocal")
public class LansatorContainer {
    public final File containerFile;
    public final String uid;
    public LansatorDataBundle lansatorDataBundle;
    /**
     * uid is computed from the argument as passed, before a directory is resolved to its lansator.fyu
     * file.
     */
    public LansatorContainer(File file) {
        if (file == null) {
            throw new IllegalArgumentException("File is null.");
        }
        uid = AppUtils.getUidForPath(file);
        // A directory becomes the lansator.fyu file inside it; any other path, existing or not, is
        // used as the container file unchanged.
        containerFile = file.isDirectory() ? new File(file, "lansator.fyu") : file;
    }

    /**
     * The bundle is cached after the first call whatever the outcome, so a failed or partial load
     * is never retried for this instance.
     */
    public LansatorDataBundle getLansatorDataBundle() {
        if (lansatorDataBundle == null) {
            LansatorDataBundle bundle = createLansatorDataBundle();
            if (containerFile.exists()) {
                BundleLoader.load(containerFile, bundle);
            }
            else {
                // Fallback when the container file is absent: the legacy loader reads magic files
                // from the parent folder, and the bundle is marked legacy only if that load
                // returns true.
                File dir = containerFile.getParentFile();
                if (dir != null && dir.exists()) {
                    Lansator lansator = bundle.getLansator();
                    if (LansatorFactory.loadFromMagicFile(bundle.getLansator(), dir.getAbsolutePath())) {
                        bundle.setLegacy();
                        File f;
                        // tween.magic is optional; without it, or without a frame blender, the
                        // legacy lansator is used without tweening.
                        if ((f = new File(dir, "tween.magic")).exists()) {
                            FrameBlender fb;
                            if ((fb = bundle.getFrameBlender()) != null) {
                                // The camera and processed sizes are cast to int, and the index
                                // offset and loop closure are applied only when the blender
                                // accepts the tween file.
                                if (fb.setTweeningFileAndSizes(f.getAbsolutePath(),
                                        (int) lansator.getCameraSize().width, (int) lansator.getCameraSize().height,
                                        (int) lansator.getProcessedSize().width, (int) lansator.getProcessedSize().height, -1.0F)) {

                                    bundle.getFrameBlender().setIndexingOffset(lansator.getStabilizationDataFrameOffset());
                                    bundle.getFrameBlender().setLoopClosed(lansator.isLoopClosed(), 0, bundle.getLansator().getNumberOfStabilizedFrames());
                                }
                            }
                        }
                    }
                }
                else {
                    // Reached when the parent folder is null or missing; the freshly created
                    // bundle is still cached and returned.
                    Log.e("LegacyDM", "Unable to read lansator. Directory does not exist: " + dir);
                }
            }
            lansatorDataBundle = bundle;
        }
        return lansatorDataBundle;
    }

    public LansatorDataBundle createLansatorDataBundle() {
        return BundleLoader.create();
    }

    public File getContainerFile() {
        return containerFile;
    }
    public String getUid() {
        return uid;
    }

    public boolean isProcessed() {
        LansatorContainerType containerType = getLansatorDataBundle().getContainerType();
        // Only these three container types count as processed, and checking them loads the bundle
        // if it is not loaded yet.
        return containerType == LansatorContainerType.SEQ_STABILIZED || containerType == LansatorContainerType.PROCESSED || containerType == LansatorContainerType.SWIPE2D;
    }

    public String readRawSceneModel() {
        return getLansatorDataBundle().getRawSceneModelStr();
    }

    public String readSceneModel() {
        return getLansatorDataBundle().getSceneModelStr();
    }
}
