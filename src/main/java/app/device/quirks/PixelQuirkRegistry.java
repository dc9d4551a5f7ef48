/*
 * Holds one shared profile per Pixel quirk class, each built when this class initializes and each
 * given a null context, together with the model test those classes call from matches.
 */
package app.device.quirks;

import app.device.DeviceProfile;

public abstract class PixelQuirkRegistry {
    public static final DeviceProfile pixel4 = new Pixel4Quirk(null);
    public static final DeviceProfile pixel3a = new Pixel3aQuirk(null);
    public static final DeviceProfile pixel3 = new Pixel3Quirk(null);
    public static final DeviceProfile pixel2 = new Pixel2Quirk(null);
    public static final DeviceProfile pixel = new OriginalPixelQuirk(null);

    public static boolean matchesPixelModel(String manufacturer, String model, String[] suffixes) {
        boolean isMatch = false;
        for (String suffix : suffixes) {
            // Each entry is lowercased and tested for ending with model; any hit sets the result,
            // and an empty array returns false.
            isMatch |= suffix.toLowerCase().endsWith(model);
        }
        return isMatch;
    }
}
