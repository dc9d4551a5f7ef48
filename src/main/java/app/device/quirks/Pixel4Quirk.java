/*
 * Device profile for models "pixel 4" and "pixel 4 xl", matched through
 * PixelQuirkRegistry.matchesPixelModel; it returns false from isCesEnabled and true from
 * isCkdEnabled, isCstEnabled, isCbdEnabled and isRtoEnabled.
 */
package app.device.quirks;

import app.device.DeviceProfile;

public class Pixel4Quirk extends DeviceProfile.DefaultDeviceProfile {

    public Pixel4Quirk(QuirkContext context) {
        super();
    }

    @Override
    public boolean matches(String manufacturer, String model) {
        // Model "pixel 4 xl" matches the second entry, while a longer model such as "pixel 4a" is
        // not the end of any entry and does not match.
        return PixelQuirkRegistry.matchesPixelModel(manufacturer, model, new String[] {
                "Pixel 4",
                "Pixel 4 XL",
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
