/*
 * Reads the device's manufacturer and model from Build, lower-cases them, and picks one quirk
 * profile from a fixed list by asking each candidate whether it matches. The chosen profile's
 * eight feature flags and two scores are copied into fields once, in the constructor, and the
 * DeviceProfile getters then return those copies. getInstance creates one shared object on first
 * use so the detection runs once, and getFeatureFlags exposes the same flags as a map keyed by
 * short codes. When no profile matches, every flag stays false and both scores stay null.
 */
package app.device;

import android.os.Build;

import app.device.quirks.HuaweiQuirkRegistry;
import app.device.quirks.LgQuirkRegistry;
import app.device.quirks.OnePlusQuirkRegistry;
import app.device.quirks.PixelQuirkRegistry;
import app.device.quirks.SamsungQuirks;

import app.util.AppUtils;

import java.util.HashMap;

public class DeviceCapabilities implements DeviceProfile {
    /**
     * Set by the first getInstance call and returned unchanged by every later call.
     */
    public static DeviceCapabilities instance;
    /**
     * The profile picked in the constructor, or null when no candidate matched.
     */
    public DeviceProfile profile;
    public String manufacturer;
    public String model;

    public boolean cstEnabled;
    public boolean cbdEnabled;
    public boolean ckdEnabled;
    public boolean rtoEnabled;
    public boolean rscEnabled;
    public boolean pehEnabled;
    public boolean cesEnabled;
    public boolean cwbEnabled;

    /**
     * Boxed so that "no score" can be null, which is what DefaultDeviceProfile returns and what
     * stays here when nothing matched.
     */
    public Double performanceScore;
    public Double memoryScore;

    public DeviceCapabilities() {
        // Both values are lower-cased before matching, so every profile's matches receives
        // lower-case strings.
        manufacturer = Build.MANUFACTURER.toLowerCase();
        model = Build.MODEL.toLowerCase();

        AppUtils.logDebug("DeviceCapabilities", "manufacturer: " + manufacturer);
        AppUtils.logDebug("DeviceCapabilities", "model: " + model);

        // List order decides ties: because the loop keeps the last match, if both pixel3 and pixel
        // matched a model, pixel, listed later, would be kept.
        DeviceProfile[] profiles = new DeviceProfile[] {
                PixelQuirkRegistry.pixel4,
                PixelQuirkRegistry.pixel3a,
                PixelQuirkRegistry.pixel3,
                PixelQuirkRegistry.pixel2,
                PixelQuirkRegistry.pixel,

                SamsungQuirks.galaxyS10,
                SamsungQuirks.galaxyS9,
                SamsungQuirks.galaxyS8,
                SamsungQuirks.galaxyS7,
                SamsungQuirks.galaxyNote10,
                SamsungQuirks.galaxyNote9,
                SamsungQuirks.galaxyNote8,
                OnePlusQuirkRegistry.onePlus6,
                OnePlusQuirkRegistry.onePlus5,
                LgQuirkRegistry.lgG710,
                HuaweiQuirkRegistry.huaweiVog
        };

        // the last matching profile wins
        for (DeviceProfile _profile : profiles) {
            // There is no break, so every candidate is tested even after an earlier one has
            // matched.
            if (_profile.matches(manufacturer, model)) {
                profile = _profile;
            }
        }

        // With no match the fields keep Java defaults, so peh, ces and cwb are false here even
        // though DefaultDeviceProfile reports them as true.
        if (profile != null) {
            cstEnabled = profile.isCstEnabled();
            cbdEnabled = profile.isCbdEnabled();
            ckdEnabled = profile.isCkdEnabled();
            rtoEnabled = profile.isRtoEnabled();
            rscEnabled = profile.isRscEnabled();
            pehEnabled = profile.isPehEnabled();
            cesEnabled = profile.isCesEnabled();
            cwbEnabled = profile.isCwbEnabled();
            performanceScore = profile.getPerformanceScore();
            memoryScore = profile.getMemoryScore();
        }
    }

    /**
     * Builds the detector only while instance is null; afterwards the same object and its already
     * copied flags are returned.
     */
    public static DeviceCapabilities getInstance() {
        if (instance == null) {
            instance = new DeviceCapabilities();
        }

        return instance;
    }

    @Override
    public boolean isCstEnabled() {
        return cstEnabled;
    }

    @Override
    public boolean isCbdEnabled() {
        return cbdEnabled;
    }

    @Override
    public boolean isRscEnabled() {
        return rscEnabled;
    }

    @Override
    public boolean isPehEnabled() {
        return pehEnabled;
    }

    @Override
    public boolean isCesEnabled() {
        return cesEnabled;
    }

    @Override
    public boolean isCwbEnabled() {
        return cwbEnabled;
    }

    @Override
    public boolean isRtoEnabled() {
        return rtoEnabled;
    }

    @Override
    public boolean isCkdEnabled() {
        return ckdEnabled;
    }

    /**
     * This object holds a detection result and is not a candidate, so asking it to match always
     * throws UnsupportedOperationException.
     */
    @Override
    public boolean matches(String manufacturer, String model) {
        throw new UnsupportedOperationException("This is not supported");
    }

    /**
     * Builds a fresh map on each call from the current field values, with eight entries. The
     * double-brace form creates an anonymous HashMap subclass that keeps a reference to this
     * object.
     */
    public HashMap<String,Boolean> getFeatureFlags(){
        return new HashMap<String,Boolean>(){{
            put("cst",cstEnabled);
            put("cbd",cbdEnabled);
            put("ckd",ckdEnabled);
            put("rto", rtoEnabled);
            put("peh", pehEnabled);
            put("rsc", rscEnabled);
            put("ces", cesEnabled);
            put("cwb",cwbEnabled);
        }};
    }

    @Override
    public Double getPerformanceScore() {
        // Null when no profile matched or the matched profile gave no score.
        return performanceScore;
    }

    @Override
    public Double getMemoryScore() {
        return memoryScore;
    }
}
