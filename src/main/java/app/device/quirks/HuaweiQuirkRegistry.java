/*
 * Holds one shared profile built with a null context, plus the model test that HuaweiVogQuirk
 * calls from its matches method.
 */
package app.device.quirks;

import app.device.DeviceProfile;

public abstract class HuaweiQuirkRegistry {

    public static final DeviceProfile huaweiVog = new HuaweiVogQuirk(null);

    public static boolean matchesHuaweiModel(String manufacturer, String model, String[] suffixes) {
        boolean isMatch = false;
        for (String suffix : suffixes) {
            // True when any lowercased entry ends with model: model "vog-l29" matches "VOG-L29",
            // while "VOG-L29" itself matches nothing.
            isMatch |= suffix.toLowerCase().endsWith(model);
        }
        return isMatch;
    }
}
