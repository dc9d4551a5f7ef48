/*
 * Holds the shared LgG710Quirk profile, built with a null context, and the prefix test that class
 * uses in matches.
 */
package app.device.quirks;

import app.device.DeviceProfile;

public abstract class LgQuirkRegistry {

    public static final DeviceProfile lgG710 = new LgG710Quirk(null);

    public static boolean matchesLgModelPrefix(String manufacturer, String model, String[] prefixes) {
        boolean isMatch = false;
        for (String prefix : prefixes) {
            // Only the entry is lowercased, so model must already be lowercase: "lm-g710um"
            // matches "LM-G710", but "LM-G710UM" does not.
            isMatch |= model.startsWith(prefix.toLowerCase());
        }
        return isMatch;
    }
}
