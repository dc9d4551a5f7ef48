/*
 * Device profile for models "pixel 2" and "pixel 2 xl", matched through
 * PixelQuirkRegistry.matchesPixelModel; isCkdEnabled, isCstEnabled, isCbdEnabled and isRtoEnabled
 * return true.
 */
package app.device.quirks;

import app.device.DeviceProfile;

public class Pixel2Quirk extends DeviceProfile.DefaultDeviceProfile {

    public Pixel2Quirk(QuirkContext context) {
        super();
    }

    @Override
    public boolean matches(String manufacturer, String model) {
        // Model "pixel 2 xl" equals the end of the second lowercased entry and matches; a model
        // "Pixel 2", with its capital letter, matches neither entry.
        return PixelQuirkRegistry.matchesPixelModel(manufacturer, model, new String[] {
            "Pixel 2",
            "Pixel 2 XL",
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
