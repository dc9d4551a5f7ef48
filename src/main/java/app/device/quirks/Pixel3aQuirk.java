/*
 * Device profile for models "pixel 3a" and "pixel 3a xl", matched through
 * PixelQuirkRegistry.matchesPixelModel; isCkdEnabled, isCstEnabled, isCbdEnabled and isRtoEnabled
 * return true.
 */
package app.device.quirks;

import app.device.DeviceProfile;

public class Pixel3aQuirk extends DeviceProfile.DefaultDeviceProfile {

    public Pixel3aQuirk(QuirkContext context) {
        super();
    }

    @Override
    public boolean matches(String manufacturer, String model) {
        // Model "pixel 3" matches neither entry, because each entry continues with a letter after
        // "pixel 3".
        return PixelQuirkRegistry.matchesPixelModel(manufacturer, model, new String[] {
                "Pixel 3a",
                "Pixel 3a XL",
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
