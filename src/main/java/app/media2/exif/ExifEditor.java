/*
 * Wraps one ExifInterface, opened on a file path or a stream, and passes reads and writes straight
 * to it. Alongside, it keeps the set of tags cleared since opening, which setAttribute and
 * removeTag keep up to date. getTags merges three sources: a reflective snapshot of every tag
 * ExifInterface names, the coordinates as decimals, and a null for each cleared tag. Nothing
 * reaches the file until save.
 */
package app.media2.exif;

import android.location.Location;
import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The EXIF tags of a JPEG file or stream, read and written through android.media.ExifInterface.
 * getTags also lists the coordinates as decimal degrees under GPSLatitudeDouble and
 * GPSLongitudeDouble, and each removed tag with a null value, so that writing the tags elsewhere
 * removes it there too.
 */
public class ExifEditor {

    public final ExifInterface exif;
    /**
     * Holds a tag only while it stays cleared: removeTag adds it, and any later setAttribute on
     * that tag takes it out again.
     */
    public final Set<String> removedTags = new HashSet<>();

    public ExifEditor(String path) throws IOException {
        exif = new ExifInterface(path);
    }

    public ExifEditor(InputStream stream) throws IOException {
        exif = new ExifInterface(stream);
    }

    public String getAttribute(String tag) {
        return exif.getAttribute(tag);
    }

    public void setAttribute(String tag, String value) {
        exif.setAttribute(tag, value);
        // Without this, a tag that was cleared and then set again would still show as null in
        // getTags.
        removedTags.remove(tag);
    }

    public void setTag(String tag, String value) {
        setAttribute(tag, value);
    }

    public void removeTag(String tag) {
        // A null value makes ExifInterface drop the tag.
        exif.setAttribute(tag, null);
        removedTags.add(tag);
    }

    /** Latitude and longitude, or null when the file has none. */
    public double[] getCoordinates() {
        // getLatLong fills the array as latitude then longitude, and returns false when the GPS
        // tags are missing or can't be parsed.
        float[] latLong = new float[2];
        return exif.getLatLong(latLong) ? new double[]{latLong[0], latLong[1]} : null;
    }

    public void setCoordinates(double latitude, double longitude) {
        // Each coordinate is stored unsigned, with its sign moved to the hemisphere ref; zero
        // counts as N or E.
        setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(latitude));
        setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude >= 0 ? "N" : "S");
        setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(longitude));
        setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude >= 0 ? "E" : "W");
    }

    public void setLocation(Location location) {
        setCoordinates(location.getLatitude(), location.getLongitude());
    }

    public void setDateModified(long timestampMillis) {
        // The pattern is EXIF's colon-separated date. Locale.US keeps the digits ASCII. The time
        // comes out in the device's default time zone.
        setAttribute(ExifInterface.TAG_DATETIME,
                new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(timestampMillis)));
    }

    /** Every tag ExifInterface names that the file holds. */
    public Map<String, String> getAttributesSnapshot() {
        Map<String, String> tags = new HashMap<>();
        // getFields returns public fields, inherited ones included. The static String constants
        // named TAG_ hold the tag names, and a field that can't be read is skipped.
        for (Field field : ExifInterface.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getName().startsWith("TAG_")
                    && field.getType() == String.class) {
                try {
                    String tag = (String) field.get(null);
                    String value = exif.getAttribute(tag);
                    // Tags absent from the file are left out, so the map holds only tags that have
                    // a value.
                    if (value != null) {
                        tags.put(tag, value);
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return tags;
    }

    public Map<String, String> getTags() {
        Map<String, String> tags = getAttributesSnapshot();
        double[] coordinates = getCoordinates();
        if (coordinates != null) {
            tags.put("GPSLatitudeDouble", String.valueOf(coordinates[0]));
            tags.put("GPSLongitudeDouble", String.valueOf(coordinates[1]));
        }
        // Runs after the snapshot, so the explicit null entry for each cleared tag is always
        // present in the result.
        for (String tag : removedTags) {
            tags.put(tag, null);
        }
        return tags;
    }

    public void save() throws IOException {
        exif.saveAttributes();
    }

    public void saveAttributes() throws IOException {
        save();
    }

    /** Degrees as EXIF's "d/1,m/1,s/1000". */
    public static String toRational(double degrees) {
        // The sign is dropped here because setCoordinates writes it as the N/S or E/W ref.
        degrees = Math.abs(degrees);
        int d = (int) degrees;
        double minutes = (degrees - d) * 60;
        int m = (int) minutes;
        // For example, 37.7749 gives d=37, minutes 46.494, m=46, seconds 29.64, so s=29640 and the
        // result is "37/1,46/1,29640/1000".
        int s = (int) Math.round((minutes - m) * 60 * 1000);
        return d + "/1," + m + "/1," + s + "/1000";
    }
}
