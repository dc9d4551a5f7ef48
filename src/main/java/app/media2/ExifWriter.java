/*
 * Applies a map of EXIF tag values to a lansator container. It loads the container into a bundle
 * to learn its type, unpacks it into a fresh temp directory, and edits thumb.jpg there. It then
 * rebuilds the container through LansatorDataManager.repack and deletes the temp directory. It can
 * also read EXIF from a file's stream and test whether a tag is protected.
 */
package app.media2;

import android.location.Location;

import app.util.AppUtils;
import app.util.MediaUtils;
import app.lansator.core.BundleLoader;
import app.lansator.core.LansatorDataManager;
import app.media2.exif.ExifEditor;

import beltevik.vislib.LansatorContainerType;
import beltevik.vislib.LansatorContainerUtils;
import beltevik.vislib.LansatorDataBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Edits EXIF in a lansator container by unpacking it to a temp directory, editing thumb.jpg and
 * repacking it next to the original file, which it replaces only when the result is valid.
 */
public class ExifWriter {
    /**
     * Tags that writeExifTags never overwrites, whatever the map holds.
     */
    public static final String[] PROTECTED_TAGS = {"Copyright", "Software", "Make", "Model", "Orientation", "MakerNote"};
    public static boolean writeExifTags(File file, Map<String, String> map) {
        // A null map becomes empty and so returns false, as an empty map does, before any file
        // work.
        if (map == null) {
            map = new HashMap<>();
        }
        if (map.size() == 0) {
            return false;
        }
        try {
            LansatorDataBundle bundle = BundleLoader.create();
            BundleLoader.load(file, bundle);
            // A null container type means the file is not handled, and the method returns false
            // without unpacking.
            LansatorContainerType containerType = bundle.getContainerType();
            if (containerType != null) {
                // A random UUID names the temp directory, so concurrent writes do not share one.
                File tempPath = AppUtils.getTempDir(UUID.randomUUID().toString());
                if (!tempPath.exists()) {
                    tempPath.mkdirs();
                }
                try {
                    // If unpacking fails, control falls through to return false after finally has
                    // deleted the temp directory.
                    if (LansatorContainerUtils.decomposeToDir(file.getAbsolutePath(), tempPath.getAbsolutePath())) {
                        String thumbPath = tempPath.getAbsolutePath() + File.separator + "thumb.jpg";
                        ExifEditor exifEditor = new ExifEditor(thumbPath);
                        for (Map.Entry<String, String> entry : map.entrySet()) {
                            if (!isProtectedTag(entry.getKey())) {
                                exifEditor.setAttribute(entry.getKey(), entry.getValue());
                            }
                        }
                        // Both pseudo-keys are needed to set a location; they also went through
                        // the loop above like any other key. A value that is not a number throws
                        // NumberFormatException, which the catch below does not handle.
                        if (map.containsKey("GPSLatitudeDouble") && map.containsKey("GPSLongitudeDouble")) {
                            Location location = new Location("exifTest");
                            location.setLatitude(Double.parseDouble(map.get("GPSLatitudeDouble")));
                            location.setLongitude(Double.parseDouble(map.get("GPSLongitudeDouble")));
                            exifEditor.setLocation(location);
                        }
                        // Saved before repacking so the rebuilt container carries the edits.
                        exifEditor.saveAttributes();
                        return LansatorDataManager.repack(tempPath, file, containerType);
                    }
                } finally {
                    // Runs on every path, including thrown exceptions, so no temp directory is
                    // left behind.
                    MediaUtils.deleteRecursively(tempPath);
                }
            }
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Parses EXIF straight from the given file's stream, closing it on success and failure; a
     * close error during failure is attached as suppressed. IOException or NullPointerException
     * gives null.
     */
    public static ExifEditor readExif(File lansatorFile) {
        try {
            FileInputStream thumbInputStream = new FileInputStream(lansatorFile);
            try {
                ExifEditor exifInterface = new ExifEditor(thumbInputStream);
                thumbInputStream.close();
                return exifInterface;
            } catch (Throwable th) {
                try {
                    thumbInputStream.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Exact, case-sensitive match against PROTECTED_TAGS; null returns false.
     */
    public static boolean isProtectedTag(String str) {
        for (String tag : PROTECTED_TAGS) {
            if (tag.equals(str)) {
                return true;
            }
        }
        return false;
    }
}
