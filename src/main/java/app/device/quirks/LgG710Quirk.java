/*
 * Device profile matched by models beginning with "lm-g710" through LgQuirkRegistry's prefix test;
 * isCkdEnabled, isCstEnabled, isCbdEnabled and isRtoEnabled return true.
 */
package app.device.quirks;

import app.device.DeviceProfile;

public class LgG710Quirk extends DeviceProfile.DefaultDeviceProfile {

    public LgG710Quirk(LgQuirkContext context) {
        super();
    }

    @Override
    public boolean matches(String manufacturer, String model) {
        // Because this is a prefix test, longer models such as "lm-g710n" match as well as
        // "lm-g710" itself.
        return LgQuirkRegistry.matchesLgModelPrefix(manufacturer, model, new String[] {
            "LM-G710",
        });
    }

    @Override
    public boolean isCkdEnabled() {
        return true;
    }

    @Override
    public boolean isCstEnabled() {
        return true;
    }

    @Override
    public boolean isCbdEnabled() {
        return true;
    }

    @Override
    public boolean isRtoEnabled() {
        return true;
    }
}
