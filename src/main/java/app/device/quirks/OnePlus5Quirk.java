/*
 * Device profile for model "OnePlus A5010", matched through
 * OnePlusQuirkRegistry.matchesOnePlusModel; its only flag override makes isCkdEnabled return true.
 */
package app.device.quirks;

import app.device.DeviceProfile;

public class OnePlus5Quirk extends DeviceProfile.DefaultDeviceProfile {

    public OnePlus5Quirk(OnePlusQuirkContext context) {
        super();
    }

    @Override
    public boolean matches(String manufacturer, String model) {
        return OnePlusQuirkRegistry.matchesOnePlusModel(manufacturer, model, new String[] {
            "OnePlus A5010",
        });
    }

    @Override
    public boolean isCkdEnabled() {
        return true;
    }
}
