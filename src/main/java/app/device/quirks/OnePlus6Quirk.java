/*
 * Device profile for model "OnePlus A6003", matched through
 * OnePlusQuirkRegistry.matchesOnePlusModel; isCkdEnabled, isCstEnabled, isCbdEnabled and
 * isRtoEnabled all return true.
 */
package app.device.quirks;

import app.device.DeviceProfile;

public class OnePlus6Quirk extends DeviceProfile.DefaultDeviceProfile {

    public OnePlus6Quirk(OnePlusQuirkContext context) {
        super();
    }

    @Override
    public boolean matches(String manufacturer, String model) {
        // The entry is lowercased but the model is not, so here only the lowercase model "oneplus
        // a6003" matches.
        return OnePlusQuirkRegistry.matchesOnePlusModel(manufacturer, model, new String[]{
            "OnePlus A6003",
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
