/*
 * Device profile for models "pixel 3" and "pixel 3 xl", matched through
 * PixelQuirkRegistry.matchesPixelModel; it returns false from isCesEnabled and true from
 * isCkdEnabled, isCstEnabled, isCbdEnabled and isRtoEnabled.
 */
package app.device.quirks;

import app.device.DeviceProfile;

public class Pixel3Quirk extends DeviceProfile.DefaultDeviceProfile {

    public Pixel3Quirk(QuirkContext context) {
        super();
    }

    @Override
    public boolean matches(String manufacturer, String model) {
        // No entry here ends with "pixel 3a", so that model is matched only by the Pixel3aQuirk
        // list.
        return PixelQuirkRegistry.matchesPixelModel(manufacturer, model, new String[] {
                "Pixel 3",
                "Pixel 3 XL",
        });
    }

    @Override
    public boolean isCesEnabled() {
        return false;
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
