/*
 * Device profile for models "pixel" and "pixel xl", matched through
 * PixelQuirkRegistry.matchesPixelModel, with isCkdEnabled and isCstEnabled returning true.
 */
package app.device.quirks;

import app.device.DeviceProfile;

public class OriginalPixelQuirk extends DeviceProfile.DefaultDeviceProfile {

    public OriginalPixelQuirk(QuirkContext context) {
        super();
    }

    @Override
    public boolean matches(String manufacturer, String model) {
        // Model "pixel" matches the first entry here but no entry in the other Pixel quirk lists,
        // since those entries end with other text.
        return PixelQuirkRegistry.matchesPixelModel(manufacturer, model, new String[] {
                "Pixel",
                "Pixel XL",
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
}
