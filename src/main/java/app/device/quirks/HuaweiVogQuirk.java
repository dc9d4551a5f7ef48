/*
 * Device profile matched by the six "VOG-" model strings below through
 * HuaweiQuirkRegistry.matchesHuaweiModel; its overrides make isCkdEnabled, isCstEnabled,
 * isCbdEnabled and isRtoEnabled return true and isCwbEnabled return false.
 */
package app.device.quirks;

import app.device.DeviceProfile;

public class HuaweiVogQuirk extends DeviceProfile.DefaultDeviceProfile {

    public HuaweiVogQuirk(HuaweiQuirkContext context) {
        super();
    }

    @Override
    public boolean matches(String manufacturer, String model) {
        // Entries can keep their upper-case spelling because the registry lowercases each one
        // before comparing.
        return HuaweiQuirkRegistry.matchesHuaweiModel(manufacturer, model, new String[]{
            "VOG-L29",
            "VOG-L09",
            "VOG-L04",
            "VOG-AL00",
            "VOG-AL10",
            "VOG-TL00",
        });
    }

    @Override
    public boolean isCkdEnabled() {
        return true;
    }

    @Override
    public boolean isCwbEnabled() {
        return false;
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
