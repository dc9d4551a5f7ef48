package app.share.upload;

import app.lansator.core.LansatorDataManager;

import beltevik.vislib.LansatorDataBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * The processed files of the item being uploaded: the working directory of its data manager,
 * where processing writes the magic, tween, motion and slice files.
 */
public class LansatorSource {
    public final LansatorDataManager manager;

    public LansatorSource(LansatorDataManager manager) {
        this.manager = manager;
    }

    public File getFile(String name) throws FileNotFoundException {
        File dir = manager.getWorkingDir();
        if (dir == null) {
            throw new FileNotFoundException(name);
        }
        return new File(dir, name);
    }

    public File getSliceFile(int slice) {
        return new File(manager.getWorkingDir(), "lansator_h264_" + slice + ".mp4");
    }

    /** The video the slices are cut from: the stabilized one when processing wrote it. */
    public File getInputFile() {
        File stabilized = manager.getStabilizedVideoPath();
        return stabilized.exists() ? stabilized : manager.getVideoPath();
    }

    public File getContainerFile() {
        return manager.getContainerFile();
    }

    public File getTagsFile() {
        return new File(manager.getWorkingDir(), "tags.json");
    }

    public File getThetaTagsFile() {
        return new File(manager.getWorkingDir(), "THETA_tags.json");
    }

    public InputStream openThumbnailStream() throws FileNotFoundException {
        return new FileInputStream(manager.getThumbnailPath());
    }

    public LansatorDataBundle getLansatorDataBundle() {
        return manager.getLansatorDataBundle();
    }

    public String getUid() {
        return manager.getUid();
    }

    public void clear() {
        manager.clear();
    }
}
