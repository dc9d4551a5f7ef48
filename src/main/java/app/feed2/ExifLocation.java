/*
 * Reads, removes and writes GPS coordinates in an image's EXIF data through ExifEditor. Reading
 * and removal run on the calling thread, while writing is posted to the app's worker handler and
 * returns at once. Edited tags are written with ExifWriter to the file that
 * BundleLoader.resolveFile gives for the input. Nothing is written when that file is null.
 */
package app.feed2;

import app.util.AppUtils;
import app.lansator.core.BundleLoader;
import app.media2.ExifWriter;
import app.media2.exif.ExifEditor;
import app.model2.LocationInfo;

import com.beltevik.lansator.AppController;

import java.io.File;

public class ExifLocation {

    /**
     * Returns null when the file's EXIF cannot be opened or holds no coordinates; otherwise index
     * 0 of the array is the latitude and index 1 the longitude.
     */
    public static LocationInfo readLocation(String filePath) {
        ExifEditor eeditor = AppUtils.openExif(new File(filePath));
        if (eeditor == null) {
            return null;
        }

        double[] loc = eeditor.getCoordinates();

        LocationInfo location = null;
        if (loc != null) {
            location = new LocationInfo();

            AppLog.logDebug("ExifLocation", new StringBuilder().append("latitude ").append(loc[0]).toString());
            AppLog.logDebug("ExifLocation", "longitude " + loc[1]);

            location.latitude = loc[0];
            location.longitude = loc[1];
        }
        return location;
    }

    /**
     * Removes the latitude and longitude values together with their reference tags, so no part of
     * the position stays; exceptions are logged, not thrown.
     */
    public static void stripGpsTags(String filePath) {
        try {
            if (filePath != null) {
                File inputFile = new File(filePath);
                ExifEditor eeditor = AppUtils.openExif(inputFile);
                if (eeditor == null) {
                    return;
                }
                eeditor.removeTag("GPSLatitude");
                eeditor.removeTag("GPSLongitude");
                eeditor.removeTag("GPSLatitudeRef");
                eeditor.removeTag("GPSLongitudeRef");

                File outputFile = BundleLoader.resolveFile(inputFile);
                if (outputFile != null) {
                    ExifWriter.writeExifTags(outputFile, eeditor.getTags());
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Null arguments are ignored. Callers cannot learn when or whether the write finished, because
     * errors are only logged on the worker thread.
     */
    public static void writeLocation(final String filePath, final LocationInfo location) {
        if (filePath == null || location == null) {
            return;
        }

        AppController.instance.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    File inputFile = new File(filePath);
                    ExifEditor eeditor = AppUtils.openExif(inputFile);
                    if (eeditor == null) {
                        return;
                    }
                    eeditor.setCoordinates(location.latitude, location.longitude);
                    File outputFile = BundleLoader.resolveFile(inputFile);
                    if (outputFile != null) {
                        ExifWriter.writeExifTags(outputFile, eeditor.getTags());
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        });
    }
}
