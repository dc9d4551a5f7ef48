/*
 * Holds shared OnePlus6Quirk and OnePlus5Quirk profiles, each built once with a null context, and
 * the model test both classes call.
 */
package app.device.quirks;

import app.device.DeviceProfile;

public abstract class OnePlusQuirkRegistry {
    public static final DeviceProfile onePlus6 = new OnePlus6Quirk(null);
    public static final DeviceProfile onePlus5 = new OnePlus5Quirk(null);

    public static boolean matchesOnePlusModel(String manufacturer, String model, String[] suffixes) {
        boolean isMatch = false;
        for (String suffix : suffixes) {
            // Every entry is checked with no early exit; the result is true if any lowercased
            // entry ends with model, and false for an empty array.
            isMatch |= suffix.toLowerCase().endsWith(model);
        }
        return isMatch;
    }
}
