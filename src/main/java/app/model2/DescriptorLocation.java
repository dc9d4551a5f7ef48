package app.model2;

import android.content.Context;
import android.text.TextUtils;

/**
 * Location view stored only on the LansatorRecord; no file or placemark is involved.
 */
public class DescriptorLocation implements Preferences {
    public LansatorRecord descriptor;

    @Override
    public boolean hasLocation() {
        // A location needs a non-empty address and at least one coordinate of magnitude 0.01 or more.
        return !TextUtils.isEmpty(descriptor.address)
                && (((int) (100 * getLatitude()) != 0) || ((int) (100 * getLongitude()) != 0));
    }

    @Override
    public double getLatitude() {
        return Double.valueOf(descriptor.latitude);
    }

    @Override
    public double getLongitude() {
        return Double.valueOf(descriptor.longitude);
    }

    @Override
    public String getName() {
        return descriptor.lansatorId;
    }

    @Override
    public void clearLocation() {
        descriptor.setLatitude(0.0);
        descriptor.setLongitude(0.0);
        descriptor.address = null;
    }

    @Override
    public String getAddress() {
        return descriptor.address;
    }

    /**
     * The persist flag has no effect here; only the in-memory descriptor changes.
     */
    @Override
    public void setLocation(LocationInfo locationInfo, boolean persist) {
        descriptor.address = locationInfo.title;
        descriptor.setLatitude(locationInfo.latitude);
        descriptor.setLongitude(locationInfo.longitude);
    }

    @Override
    public void setPublic(boolean b) {
        // Public is the inverse of isPrivate, so isPublic reads it back negated.
        descriptor.isPrivate = !b;
    }

    @Override
    public boolean delete(Context context) {
        return false;
    }

    @Override
    public boolean isPublic() {
        return !descriptor.isPrivate;
    }

    @Override
    public String getKey() {
        return null;
    }
}
