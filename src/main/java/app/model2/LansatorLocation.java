/*
 * Presents a location through the Preferences interface by reading coordinates and the address
 * from the Lansator's placemark. setLocation and clearLocation write to both that placemark and
 * the LansatorRecord descriptor so the two stay in step. The public flag lives only in this
 * object, and delete removes the entry from the content provider by the descriptor's id.
 */
package app.model2;

import android.content.Context;

import app.util.AppUtils;
import app.util.MediaUtils;

import beltevik.vislib.Lansator;
import beltevik.vislib.LansatorAddress;
import beltevik.vislib.LansatorPlacemark;

/**
 * Location view backed by a vislib Lansator placemark, mirrored into the LansatorRecord descriptor.
 */
public class LansatorLocation implements Preferences {
    public String lansatorId;
    public String cachePath;
    public LansatorRecord descriptor;
    public Lansator lansator;
    public boolean enabled = true;

    @Override
    public double getLatitude() {
        return lansator.getPlacemark().getLatitude();
    }

    @Override
    public double getLongitude() {
        return lansator.getPlacemark().getLongitude();
    }

    @Override
    public boolean hasLocation() {
        // Truncating 100 times each value to int treats magnitudes under 0.01 as zero; e.g. a
        // placemark at (0.004, -0.003) reports no location.
        return ((int)(100.0 * getLatitude()) != 0)
                || ((int)(100.0 * getLongitude()) != 0);
    }

    @Override
    public void setLocation(LocationInfo template, boolean persist) {
        LansatorPlacemark placemark = this.lansator.getPlacemark();

        // A template without a title leaves the placemark and all coordinates untouched; only
        // descriptor.address changes, and it becomes null below.
        if (template.title != null) {
            // The placemark stores floats, so it keeps less precision than the double copies
            // written to the descriptor.
            placemark.setLatitude((float)template.latitude);
            placemark.setLongitude((float)template.longitude);
            descriptor.setLatitude(template.latitude);
            descriptor.setLongitude(template.longitude);
            // The placemark gets the normalized title, while the descriptor keeps the raw title,
            // so getAddress and descriptor.address can differ.
            placemark.setPreferred_location(AppUtils.normalizeLocation(template.title));
            LansatorAddress address = new LansatorAddress();
            // A null subtitle or address becomes an empty string, so the new LansatorAddress never
            // holds null parts.
            address.setLocality(template.subtitle == null ? "" : template.subtitle);
            address.setCountry(template.getAddress() == null ? "" : template.getAddress());
            placemark.setAddress(address);
        }
        descriptor.address = template.title;
    }

    @Override
    public void clearLocation() {
        descriptor.setLatitude(0.0);
        descriptor.setLongitude(0.0);
        descriptor.address = null;
        // Zeroing the placemark as well makes hasLocation return false after this call.
        lansator.getPlacemark().setLatitude(0);
        lansator.getPlacemark().setLongitude(0);
        LansatorAddress address = new LansatorAddress();
        lansator.getPlacemark().setAddress(address);
        lansator.getPlacemark().setPreferred_location("");
    }

    @Override
    public String getAddress() {
        return lansator.getPlacemark().getPreferred_location();
    }

    @Override
    public String getName() {
        return lansatorId;
    }

    @Override
    public void setPublic(boolean b) {
        enabled = b;
    }

    /**
     * Returns the result of removing this lansator from the content provider.
     */
    @Override
    public boolean delete(Context context) {
        return MediaUtils.removeFromContentProvider(context, descriptor.lansatorId);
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
