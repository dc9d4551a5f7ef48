package beltevik.vislib;

/**
 * Stand-in for the native library's placemark of a capture (libvislib_jni can't be had): its
 * position and the place name chosen for it.
 */
public class LansatorPlacemark {
    public double latitude;
    public double longitude;
    public String preferred_location;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setPreferred_location(String preferredLocation) {
        this.preferred_location = preferredLocation;
    }
}
