/*
 * Presents a location stored in the metadata of the file at cachePath through the Preferences
 * interface. Getters read the in-memory LocationInfo, while setLocation, clearLocation and delete
 * act on the file itself through ExifLocation and File.
 */
package app.model2;

import android.content.Context;

import app.feed2.ExifLocation;

import java.io.File;

/**
 * A lansator location that gets stored with a file on disk.
 */
public class CachedLocation implements Preferences {
    /**
     * May be null. Only hasLocation checks for null; the getters dereference it directly.
     */
    public LocationInfo location;
    public String cachePath;
    public String lansatorId;
    public boolean enabled = true;

    @Override
    public double getLatitude() {
        return location.latitude;
    }

    @Override
    public double getLongitude() {
        return location.longitude;
    }

    @Override
    public boolean hasLocation() {
        // The int cast truncates toward zero, so a coordinate counts only if its magnitude is 0.01
        // or more; e.g. 0.009 gives 0 but -0.012 gives -1.
        return location != null
            && (((int)(100.0 * location.latitude) != 0)
            || ((int)(100.0 * location.longitude) != 0));
    }

    @Override
    public String getAddress() {
        return location.title;
    }

    @Override
    public String getName() {
        return lansatorId;
    }

    @Override
    public void setLocation(LocationInfo template, boolean persist) {
        // With persist false, only the in-memory field changes and the file keeps its old
        // location.
        if (persist) {
            ExifLocation.writeLocation(cachePath, template);
        }

        location = template;
    }

    @Override
    public void setPublic(boolean b) {
        enabled = b;
    }

    @Override
    public boolean delete(Context context) {
        return new File(cachePath).delete();
    }

    @Override
    public void clearLocation() {
        // Only the file's GPS tags are stripped; the location field keeps its value, so the
        // getters still return the old coordinates.
        ExifLocation.stripGpsTags(cachePath);
    }

    @Override
    public boolean isPublic() {
        return enabled;
    }

    @Override
    public String getKey() {
        return cachePath;
    }
}
