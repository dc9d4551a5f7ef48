/*
 * Groups seven device profiles as nested classes, each held in a shared static field created when
 * the class initializes. Every nested matches method hands its model-number list to
 * matchesSamsungModel; the other overrides return fixed flags, and GalaxyS7Quirk also returns
 * fixed scores. Unlike the other quirk sets, these classes take no context argument.
 */
package app.device.quirks;

import app.device.DeviceProfile;

import java.util.Locale;

public class SamsungQuirks {
    public static final DeviceProfile galaxyS10 = new GalaxyS10Quirk();
    public static final DeviceProfile galaxyS9 = new GalaxyS9Quirk();
    public static final DeviceProfile galaxyS8 = new GalaxyS8Quirk();
    public static final DeviceProfile galaxyS7 = new GalaxyS7Quirk();

    public static final DeviceProfile galaxyNote8 = new Note8Quirk();
    public static final DeviceProfile galaxyNote9 = new Note9Quirk();
    public static final DeviceProfile galaxyNote10 = new Note10Quirk();

    /**
     * Returns at the first entry that passes either test: the lowercased entry ends with model, or
     * manufacturer equals "samsung" exactly and model contains the lowercased entry. With
     * manufacturer "samsung", model "sm-g973f" matches "SM-G973" by the second test; with
     * manufacturer "Samsung" or null, only the first test can succeed. Locale.US keeps the
     * lowercasing independent of the default locale.
     */
    public static boolean matchesSamsungModel(String manufacturer, String model, String[] suffixes) {
        for (String suffix : suffixes) {
            if (suffix.toLowerCase(Locale.US).endsWith(model)
                    || ("samsung".equals(manufacturer) && model.contains(suffix.toLowerCase(Locale.US)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matched by the four listed model numbers, including suffixed forms such as "sm-g975f" when
     * manufacturer is "samsung"; isCkdEnabled, isCstEnabled, isCbdEnabled and isRtoEnabled return
     * true.
     */
    public static class GalaxyS10Quirk extends DeviceProfile.DefaultDeviceProfile {

        @Override
        public boolean matches(String manufacturer, String model) {
            return SamsungQuirks.matchesSamsungModel(manufacturer, model, new String[]{
                    "SM-G970",
                    "SM-G973",
                    "SM-G975",
                    "SM-G977",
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

    /**
     * Matched by "SM-G960" and "SM-G965"; besides the four flags set true as in GalaxyS10Quirk, it
     * returns false from isPehEnabled and isCwbEnabled.
     */
    public static class GalaxyS9Quirk extends DeviceProfile.DefaultDeviceProfile {

        @Override
        public boolean matches(String manufacturer, String model) {
            return SamsungQuirks.matchesSamsungModel(manufacturer, model, new String[]{
                    "SM-G960",
                    "SM-G965",
            });
        }

        @Override
        public boolean isPehEnabled() {
            return false;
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

    /**
     * The list mixes "SM-" numbers with "SC-03J" and "G955F". Model "sm-g955f" contains both
     * "g955f" and "sm-g955", and the search stops at "G955F" because it comes first. Four flag
     * getters return true.
     */
    public static class GalaxyS8Quirk extends DeviceProfile.DefaultDeviceProfile {

        @Override
        public boolean matches(String manufacturer, String model) {
            return SamsungQuirks.matchesSamsungModel(manufacturer, model, new String[]{
                    "SM-G950",
                    "SC-03J",
                    "G955F",
                    "SM-G955",
                    "SM-G892",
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

    /**
     * Sets only isCkdEnabled and isCstEnabled to true and, alone among these profiles, overrides
     * getMemoryScore and getPerformanceScore with fixed values.
     */
    public static class GalaxyS7Quirk extends DeviceProfile.DefaultDeviceProfile {

        @Override
        public boolean matches(String manufacturer, String model) {
            return SamsungQuirks.matchesSamsungModel(manufacturer, model, new String[]{
                    "SM-G930",
                    "SM-G935",
                    "SM-SC-02H",
                    "SM-SCV33",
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
        public Double getMemoryScore() {
            return 1.128;
        }

        @Override
        public Double getPerformanceScore() {
            return 0.012;
        }
    }

    /**
     * Single-entry profile: with manufacturer "samsung", any model containing "sm-n950", such as
     * "sm-n950f", matches; four flag getters return true.
     */
    public static class Note8Quirk extends DeviceProfile.DefaultDeviceProfile {

        @Override
        public boolean matches(String manufacturer, String model) {
            return SamsungQuirks.matchesSamsungModel(manufacturer, model, new String[]{
                    "SM-N950",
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

    /**
     * Same shape as Note8Quirk but with "SM-N960", so a model like "sm-n960u" matches only when
     * manufacturer is "samsung".
     */
    public static class Note9Quirk extends DeviceProfile.DefaultDeviceProfile {

        @Override
        public boolean matches(String manufacturer, String model) {
            return SamsungQuirks.matchesSamsungModel(manufacturer, model, new String[]{
                    "SM-N960",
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

    /**
     * Model "sm-n976b" is not the end of any entry, so it matches "SM-N976" only by the contains
     * test, which needs manufacturer "samsung"; four flag getters return true.
     */
    public static class Note10Quirk extends DeviceProfile.DefaultDeviceProfile {

        @Override
        public boolean matches(String manufacturer, String model) {
            return SamsungQuirks.matchesSamsungModel(manufacturer, model, new String[]{
                    "SM-N970",
                    "SM-N975",
                    "SM-N976",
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

}
