/*
 * Manages a container file by unpacking it into a working directory, reading and writing named
 * files there, and packing the directory back into the container. open() decomposes the container
 * into the directory and sets the opened flag. Recording, processing and preview methods write
 * lansator.magic, thumb.jpg, lansator_raw.mp4, tween.magic or debug.json into that directory.
 * close(type), finish() and makeLocal() then repack through repack(), which replaces the container
 * only after the packed result validates, and clear the directory. The working directory, the
 * opened flag and the lazily created debug reader are the state these methods share.
 */
package app.lansator.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;
import android.util.Range;

import app.util.AppUtils;

import app.lansator.core.debug.DebugJsonReader;
import app.media2.ExifWriter;
import app.media2.Pair2;
import app.media2.exif.ExifEditor;
import app.render.param.EffectBuilder;
import app.render.process.ImageProcessor;
import app.settings2.Preferences;

import com.beltevik.sdk.camerax.internal.plugins.lansator.LansatorRecordingMode;

import beltevik.vislib.Lansator;
import beltevik.vislib.LansatorContainerType;
import beltevik.vislib.LansatorContainerUtils;
import beltevik.vislib.LansatorFrameInformation;
import beltevik.vislib.LansatorFrameInformationVec;
import beltevik.vislib.LansatorRecordingLogic;
import beltevik.vislib.IMUData;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.mtnwrw.pdqimg.ConversionService;
import org.mtnwrw.pdqimg.DecompressionService;
import org.mtnwrw.pdqimg.PDQImage;

/**
 * This Util simplify work with data wrapped in {@link LansatorContainer} Also holds several helper methods
 * that are used for manipulating raw data from a Lansator file.
 */
public class LansatorDataManager extends LansatorContainer implements Closeable {

    // region Exif Stuff
    public static final String NOTE_DELIMITER = ",";
    /**
     * Written as the thumbnail's EXIF maker note only when saveThumbnail finds the Lansator
     * tweenable.
     */
    public static final String NOTE_TWEENABLE = "tw=1";

    public static Pair2<String, String> copyrightEntry =
            new Pair2<>("Copyright", "Example Corp.");

    public static Pair2<String, String> softwareEntry;
    public static Pair2<String, String> makeEntry;
    public static Pair2<String, String> modelEntry;

    static {
        // Filled once at class load; make and model come from the running device's Build fields,
        // so thumbnails name the device that saved them.
        softwareEntry =
                new Pair2<>(
                        "Software",
                        "LansatorSDK v" + "2020.1.0");
        makeEntry =
                new Pair2<>("Make", Build.MANUFACTURER);
        modelEntry =
                new Pair2<>("Model", Build.MODEL);
    }
    // endregion

    public DebugJsonReader debugInfo;

    /**
     * Set by open() and by the copy constructor, and reset by close(type); close() repacks only
     * while this is true.
     */
    public boolean opened = false;
    /**
     * Final, so every path getter, clear() and repack step of one manager work on the same
     * directory.
     */
    public final File workingDir;

    /**
     * Shares the other manager's container file and working directory and copies its open flag, so
     * the already unpacked files are reused instead of being decomposed again; debugInfo is not
     * carried over.
     */
    public LansatorDataManager(LansatorDataManager manager) {
        this(manager.getContainerFile(), manager.getWorkingDir());
        opened = manager.isOpen();
    }

    /**
     * Creates new {@link LansatorDataManager} manager and creates a dedicated working directory
     *
     * @param containerFile the Lansator Container
     */
    public LansatorDataManager(File containerFile) {
        this(containerFile, null);
    }

    /**
     * Creates {@link LansatorDataManager} with a provided dedicated working directory
     *
     * @param containerFile the Lansator Container
     * @param workingDir    the working directory
     */
    public LansatorDataManager(File containerFile, File workingDir) {
        super(containerFile);
        // With no directory given, a temp directory keyed by the container's uid is used, so two
        // managers for the same container get the same directory.
        this.workingDir = workingDir != null ? workingDir : AppUtils.getTempDir(uid);
    }

    /**
     * Adds a value to the debug info, which is written to debug.json in the working directory on close
     */
    public LansatorDataManager attachDebugInfo(String key, Object value) {
        if (debugInfo == null) {
            debugInfo = new DebugJsonReader(workingDir);
        }
        DebugJsonReader reader = debugInfo;
        // On first use the existing debug.json is loaded, so new keys are added to earlier ones
        // rather than replacing the file; only when nothing can be read does it start from an
        // empty object.
        if (reader.debugJson == null && (reader.debugJson = reader.readDebugJson()) == null) {
            reader.debugJson = new JSONObject();
        }
        try {
            reader.debugJson.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Marked modified even when put threw, so close(type) still rewrites debug.json; the
        // method returns this so several values can be attached in a chain.
        reader.modified = true;
        return this;
    }

    /**
     * Synchronized on this, the same lock open() takes, so the directory is not cleared while
     * open() is filling it.
     */
    public synchronized void clear() {
        AppUtils.clearDirectory(workingDir);
    }

    @Override
    public void close() {
        if (opened) {
            try {
                // The container type comes from the loaded bundle, so a plain close repacks with
                // the type the container already had; any failure here is printed and clear()
                // below still runs.
                close(getLansatorDataBundle().getContainerType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        clear();
    }

    /**
     * Saves pending debug info and repacks the working directory into the container file
     */
    public void close(LansatorContainerType containerType) {
        //save debug Info files
        DebugJsonReader reader = debugInfo;
        if (reader != null && reader.debugJson != null && reader.modified) {
            try {
                // The flag is reset before writing, so a failed write is not retried on a later
                // close.
                reader.modified = false;
                AppUtils.writeText(new File(reader.directory.getPath(), "debug.json"), reader.debugJson.toString());
            } catch (Exception e) {
                // debug info is optional, failures are ignored
            }
        }
        //repack the container to the new path
        if (!repack(workingDir, containerFile, containerType)) {
            AppUtils.logWarning("EDM", "Saving Lansator Container file failed " + containerFile.getName());
        }
        //reset the current lansator
        this.lansatorDataBundle = null;
        // The directory's contents are now inside the container, or the old container was kept, so
        // the working copy is cleared and the manager must be opened again before further reads.
        clear();
        opened = false;
    }

    /**
     * The Lansator of a finished recording; build() writes it as lansator.magic into the working
     * directory, next to the recorded video.
     */
    public LansatorBuilder createLansatorBuilder(
            LansatorRecordingLogic.StopRecordingResult result,
            LansatorRecordingMode recordingMode,
            ImageSize captureSize,
            ImageSize targetSize,
            Range<Integer> frameRate,
            int sensorOrientation,
            boolean frontCamera,
            int maxFrames,
            double horizontalFieldOfView,
            double rollingShutterSkew,
            List<LansatorFrameInformation> frameInfos,
            long timestampOffset,
            String[] validators) {
        // The builder keeps the frame rate, camera facing, frame cap and frame list; build() uses
        // only these together with this manager's paths.
        return new LansatorBuilder(frameRate, frontCamera, maxFrames, frameInfos);
    }

    /**
     * An inner class, so build() reaches the enclosing manager's getVideoPath() and
     * writeLansatorMetadata() and writes into its working directory.
     */
    public class LansatorBuilder {
        final Range<Integer> frameRate;
        final boolean frontCamera;
        final int maxFrames;
        final List<LansatorFrameInformation> frameInfos;

        LansatorBuilder(Range<Integer> frameRate, boolean frontCamera, int maxFrames, List<LansatorFrameInformation> frameInfos) {
            this.frameRate = frameRate;
            this.frontCamera = frontCamera;
            this.maxFrames = maxFrames;
            this.frameInfos = frameInfos;
        }

        public Lansator build() {
            Lansator lansator = new Lansator();
            lansator.setDefaultValues();
            LansatorFrameInformationVec timestamps = new LansatorFrameInformationVec();
            for (LansatorFrameInformation info : frameInfos) {
                timestamps.add(info);
            }
            lansator.setFrameTimestamps(timestamps);
            lansator.setNumberOfCameraFrames(frameInfos.size());
            lansator.setStartFrame(0);
            // The frame range covers the whole list: with 120 infos the count is 120, start 0 and
            // end 119; an empty list gives end -1.
            lansator.setEndFrame(frameInfos.size() - 1);
            lansator.setMaxNumberFrames(maxFrames);
            // The upper bound of the range is used, so a range of 24 to 30 records 30 as the video
            // FPS.
            lansator.setH264RecordingVideoFPS(frameRate.getUpper());
            lansator.setWhetherRecordedWithFrontCamera(frontCamera);
            // Only the file name is stored, so the reference stays valid after the directory is
            // packed and unpacked elsewhere.
            lansator.setCameraFile(getVideoPath().getName());
            writeLansatorMetadata(lansator);
            return lansator;
        }
    }

    /** Whether the recorded video holds as many frames as the Lansator in the working directory names. */
    public boolean hasMatchingFrameCount() {
        Lansator lansator = new Lansator();
        // A missing or unreadable lansator.magic means there is nothing to compare, so the answer
        // is false.
        if (!lansator.loadFromMagicFile(new File(workingDir, "lansator.magic").getPath())) {
            return false;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String frames;
        try {
            retriever.setDataSource(getVideoPath().getPath());
            frames = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
        } catch (Exception e) {
            AppUtils.logException("EDM", "Unreadable video " + getVideoPath(), e);
            return false;
        } finally {
            try {
                // Released in finally so the retriever is freed on every path, including the early
                // return on an unreadable video.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
        // The retriever returns a string or null; with "120" and a Lansator naming 120 camera
        // frames the result is true, and null gives false.
        return frames != null && Integer.parseInt(frames) == lansator.getNumberOfCameraFrames();
    }

    public boolean hasThumbnail() {
        return getThumbnailPath().exists();
    }

    /** Packs the working directory of a finished recording into the container file. */
    public void finish() {
        // Marks the packed container as RECORDED, the state of a capture not yet processed by
        // makeLocal().
        close(LansatorContainerType.RECORDED);
    }

    public File getBackupVideoPath() {
        return new File(workingDir.getPath(), "backup.mp4");
    }

    public File getDroppedVideoPath() {
        return AppUtils.resolveFile(workingDir.getPath(), "lansator_dropped.mp4");
    }

    public File getStabilizedPDQPath() {
        return AppUtils.resolveFile(workingDir.getPath(), "lansator_stabilized.frm");
    }

    public File getStabilizedVideoPath() {
        return AppUtils.resolveFile(workingDir.getPath(), "lansator_stabilized.mp4");
    }

    /**
     * @return - local thumbnail path
     */
    public File getThumbnailPath() {

        String filePath = workingDir.getPath();

        if (filePath == null) {
            Log.w("LansatorDataUtil", "Invalid path. Check that file/directory exists.");
            return null;
        }

        return new File(filePath, "thumb.jpg");
    }

    public File getVideoPath() {

        // Creates the working directory as a side effect, so writers of the returned path do not
        // need to create it themselves.
        ensureWorkingDirExist();

        String filePath = workingDir.getPath();

        if (filePath == null) {
            Log.w("LansatorDataUtil", "Invalid path. Check that file/directory exists.");
            return null;
        }

        return new File(filePath, "lansator_raw.mp4");
    }

    public File getWorkingDir() {
        return workingDir;
    }

    public boolean isOpen() {
        return opened;
    }

    public boolean open() {
        // First check without the lock for the common already-open case; the check is repeated
        // inside the lock so two callers cannot both unpack.
        if (isOpen()) {
            return opened;
        }
        synchronized (this) {
            if (isOpen()) {
                AppUtils.logInfo("EDM", "DataManager is already open");
                return opened;
            }
            ensureWorkingDirExist();
            // An existing container is decomposed and opened takes that result; otherwise
            // AppUtils.extractContainer fills the directory, and an IOException leaves opened
            // false.
            if (containerFile.exists()) {
                opened = LansatorContainerUtils.decomposeToDir(containerFile.getAbsolutePath(), workingDir.getAbsolutePath());
            } else {
                try {
                    AppUtils.extractContainer(containerFile, workingDir);
                    opened = true;
                } catch (IOException e) {
                    AppUtils.logException("EDM", "Legacy IO error", e);
                }
            }
        }
        return opened;
    }

    /**
     * Saves the Lansator, its tween data, a JPEG thumbnail and the video into the working directory
     * and repacks the container.
     */
    public void makeLocal(
            Lansator lansator,
            FileInputStream thumbnailStream,
            File motionData,
            File videoFile) throws Exception {

        Bitmap thumbnail = null;

        ensureWorkingDirExist();
        // The Lansator is saved first, so the directory holds metadata even if decoding the
        // thumbnail below throws.
        lansator.saveToMagicFile(new File(workingDir, "lansator.magic").getPath());

        if (motionData != null && motionData.exists()) {
            AppUtils.copyFile(motionData, new File(workingDir, "tween.magic"));
        }

        //save thumb
        try (FileChannel fileChannel = thumbnailStream.getChannel()) {
            // The position is taken before the 64-byte header is read, so the mapped region starts
            // at the header and spans StreamSize bytes from there.
            long position = fileChannel.position();
            byte headerReadPolicy[] = new byte[64];
            int sizeRead = thumbnailStream.read(headerReadPolicy);
            // A stream shorter than the header leaves thumbnail null, and saveThumbnail then only
            // logs and writes no thumb.jpg.
            if (sizeRead >= 64) {
                DecompressionService.ImageInformation imageInfo = DecompressionService.getImageInformation(headerReadPolicy);
                ByteBuffer buffer =
                        fileChannel.map(FileChannel.MapMode.READ_ONLY, position, imageInfo.StreamSize);
                PDQImage pdqImage = new PDQImage(imageInfo.Width, imageInfo.Height, imageInfo.ImageType);
                try {
                    thumbnail = Bitmap.createBitmap(
                            imageInfo.Width, imageInfo.Height, Bitmap.Config.ARGB_8888);
                    DecompressionService.decompressImage(buffer, pdqImage);
                    // NV21 images have their U and V planes swapped for the conversion and swapped
                    // back afterwards, so the image holds its original layout until it is closed.
                    if (pdqImage.getFormat() == ImageFormat.NV21) {
                        pdqImage.swapUVChannels(false);
                    }
                    ConversionService.convertPDQImageToBitmap(pdqImage, thumbnail, false, false);
                    if (pdqImage.getFormat() == ImageFormat.NV21) {
                        pdqImage.swapUVChannels(false);
                    }
                    thumbnail = AppUtils.rotateBitmap(thumbnail, lansator);
                } finally {
                    // The buffer is cleared and the image closed in finally, so a failed decode or
                    // conversion does not keep them held.
                    buffer.clear();
                    pdqImage.close();
                }
            }
        }
        saveThumbnail(thumbnail, lansator); // saves the thumbnail

        AppUtils.copyFile(videoFile, new File(workingDir, "lansator_raw.mp4"));
        // The motion, offsets and isd_magic files are removed before repacking, so a PROCESSED
        // container does not carry them.
        AppUtils.deleteFile(new File(workingDir, "motion.dat"));
        AppUtils.deleteFile(new File(workingDir, "offsets.dat"));
        AppUtils.deleteFile(new File(workingDir, "isd_magic.dat"));
        // Repacks as PROCESSED, clears the directory and marks the manager closed.
        close(LansatorContainerType.PROCESSED);
    }

    /**
     * Packs dir into a ".tmp" sibling of the container and puts it in the container's place only
     * if the result validates. A bad write leaves the existing container as it was.
     */
    public static boolean repack(File dir, File containerFile, LansatorContainerType containerType) {
        // The temp file sits next to the container, so "clip.lan" becomes "clip.lan.tmp" in the
        // same directory and the rename stays within one directory.
        File tempFile = new File(containerFile.getParent(), containerFile.getName() + ".tmp");
        // Short-circuits: a failed compose skips validation, and a failed validation skips the
        // rename.
        boolean saved = AppUtils.composeFromDir(dir.getAbsolutePath(), tempFile, containerType)
                && BundleLoader.isBundle(tempFile) && tempFile.renameTo(containerFile);
        // After a successful rename the temp path no longer exists; after a failure this removes
        // the partial file.
        tempFile.delete();
        return saved;
    }

    /**
     * Updates preview Lansator (JPEG) with latest edits
     *
     * @throws IOException
     */
    public boolean updatePreview() throws IOException {
        // The container is decomposed into the working directory, the effect rows are applied to
        // the preview, and the thumbnail is rewritten. The result is repacked next to the container
        // and put in its place only when valid. The directory is cleared on every path.
        ensureWorkingDirExist();
        try {
            if (LansatorContainerUtils.decomposeToDir(containerFile.getAbsolutePath(), workingDir.getAbsolutePath())) {
                Lansator lansator = getLansatorDataBundle().getLansator();
                // The effect rows are rebuilt from the Lansator stored in the container, so the
                // preview reflects the saved edits.
                List<Preferences> rows = AppUtils.collectRows(lansator, new EffectBuilder());
                Bitmap bitmap = AppUtils.loadFrame(workingDir, getLansatorDataBundle());
                ImageProcessor imageProcessor = new ImageProcessor();
                // An exception from loading or processing propagates to the caller, after finally
                // has cleared the directory.
                bitmap = imageProcessor.process(bitmap, rows);
                saveThumbnail(bitmap, lansator);
                return repack(workingDir, containerFile, LansatorContainerType.PROCESSED);
            }
            AppUtils.logWarning("EDM", "Update Preview failed. " + containerFile.getName());
        } finally {
            clear();
        }
        return false;
    }

    /**
     * Uses the same lansator.magic path that makeLocal() writes and hasMatchingFrameCount() reads.
     */
    public boolean writeLansatorMetadata(Lansator lansator) {
        return lansator.saveToMagicFile(
                workingDir.getPath() + File.separator + "lansator.magic");
    }

    /**
     * Returns false for a null directory or a null string; otherwise the result of writing
     * scenemodel_raw.json into the working directory.
     */
    public boolean writeRawSceneModel(String scenModelStr) {
        if (workingDir == null) {
            Log.w("EDM", "Invalid path. Check that file/directory exists.");
            return false;
        }
        if (scenModelStr == null)
            return false;

        return AppUtils.writeText(
                new File(workingDir, "scenemodel_raw.json"), scenModelStr);
    }

    /**
     * Saves the thumbnail to the local disk
     *
     * @throws IOException
     */
    public void saveThumbnail(Bitmap bitmap, Lansator lansator) throws IOException {
        if (bitmap == null) {
            Log.w("EDM", "Try to save null bitmap");
            return;
        }

        File thumbFile = getThumbnailPath();
        ExifEditor oldExif = null;
        if (thumbFile.exists()) {
            // The old tags are read before the JPEG is rewritten, since writing the new file
            // replaces the old one along with its tags.
            oldExif = ExifWriter.readExif(thumbFile);
        }

        float gx = lansator.getGravityX();
        float gy = lansator.getGravityY();

        int orientationFromLansator = ExifInterface.ORIENTATION_NORMAL;
        // Orientation follows the dominant gravity axis: gx 9.5 and gy 0.3 give ROTATE_90, and
        // equal magnitudes stay NORMAL.
        if (Math.abs(gx) > Math.abs(gy)) {
            orientationFromLansator = ExifInterface.ORIENTATION_ROTATE_90;
        }

        //save new one
        boolean tweenable = lansator.getCurvature() < 0 && !lansator.wasRecordedUsingFrontCamera();

        try (FileOutputStream out = new FileOutputStream(thumbFile)) {
            Bitmap slacked = AppUtils.prepareBitmap(bitmap);
            // Written at JPEG quality 100 from the prepared copy of the bitmap.
            slacked.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }

        ExifEditor exif = new ExifEditor(thumbFile.getAbsolutePath());
        if (oldExif != null) {
            Map<String, String> oldTags = oldExif.getTags();
            for (Map.Entry<String, String> entry : oldTags.entrySet()) {
                // Null values and the maker note are skipped. The GPS "Double" keys are skipped too;
                // coordinates are restored through setCoordinates, and only when exactly two values exist.
                if (entry.getValue() == null ||
                        entry.getKey().equals(ExifInterface.TAG_MAKER_NOTE) ||
                        entry.getKey().equals("GPSLatitudeDouble") ||
                        entry.getKey().equals("GPSLongitudeDouble")) {
                    continue;
                }
                exif.setTag(entry.getKey(), entry.getValue());
            }
            double[] bl = oldExif.getCoordinates();
            if (bl != null && bl.length == 2) {
                // Coordinates are restored only from a pair, so a missing or malformed location is
                // not written.
                exif.setCoordinates(bl[0], bl[1]);
            }
        }

        //set reqiored Tags
        exif.setTag(copyrightEntry.first, copyrightEntry.second);
        // The fixed tags are set after the copied old ones and overwrite them; orientation is then
        // set from gravity, replacing any old orientation.
        exif.setTag(softwareEntry.first, softwareEntry.second);
        exif.setTag(makeEntry.first, makeEntry.second);
        exif.setTag(modelEntry.first, modelEntry.second);

        exif.setTag(ExifInterface.TAG_ORIENTATION, String.valueOf(orientationFromLansator));

        // When not tweenable, no maker note is written; the old one is not copied over.
        if (tweenable) {
            // For example, a negative curvature from the rear camera writes "tw=1".
            exif.setTag(ExifInterface.TAG_MAKER_NOTE, NOTE_TWEENABLE);
        }
        exif.save();
    }


    public IMUData readMotionData() {
        String motionPath = workingDir.getPath();

        if (motionPath == null) {
            Log.w("LansatorDataUtil", "Invalid path. Check that file/directory exists.");
            return null;
        }
        IMUData motionData = new IMUData();
        // Reads workingDir/motion.dat into a fresh IMUData; makeLocal() deletes that file, so this
        // reads motion data only before processing.
        motionData.loadFromFile(new StringBuilder(motionPath)
                .append(File.separator).append("motion.dat").toString());
        return motionData;
    }

    public JSONObject readDebugInfo() {
        if (debugInfo == null) {
            debugInfo = new DebugJsonReader(workingDir);
        }
        // Uses the same lazily created reader as attachDebugInfo, but returns the read result
        // directly without storing it in debugJson.
        return debugInfo.readDebugJson();
    }

    public void ensureWorkingDirExist() {
        if (!workingDir.exists()) {
            // mkdirs also creates any missing parent directories.
            workingDir.mkdirs();
        }
    }
}
