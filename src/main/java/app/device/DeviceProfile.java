/*
 * Describes per-device settings as eight boolean feature flags, two nullable scores and a matches
 * test that decides whether a profile applies to a given manufacturer and model. The nested
 * abstract base supplies defaults for most members, so a concrete profile only has to supply the
 * rest.
 */
package app.device;

public interface DeviceProfile {

    /**
     * Leaves isCkdEnabled and matches abstract, so each subclass must implement them. The defaults
     * here turn cst, cbd, rsc and rto off, turn peh, ces and cwb on, and give no scores.
     */
    abstract class DefaultDeviceProfile implements DeviceProfile {
        @Override
        public boolean isCstEnabled() {
            return false;
        }

        @Override
        public boolean isCbdEnabled() {
            return false;
        }

        @Override
        public boolean isRscEnabled() {
            return false;
        }

        @Override
        public boolean isPehEnabled() {
            return true;
        }

        @Override
        public boolean isCesEnabled() {
            return true;
        }

        @Override
        public boolean isCwbEnabled() {
            return true;
        }

        @Override
        public boolean isRtoEnabled() {
            return false;
        }

        @Override
        public Double getPerformanceScore() {
            // Null means the profile gives no performance score, and DeviceCapabilities passes
            // that null on unchanged.
            return null;
        }

        @Override
        public Double getMemoryScore() {
            return null;
        }
    }

    boolean isCstEnabled();

    boolean isCbdEnabled();

    boolean isRscEnabled();

    boolean isPehEnabled();

    boolean isCesEnabled();

    boolean isCwbEnabled();

    boolean isRtoEnabled();

    boolean isCkdEnabled();

    Double getPerformanceScore();

    Double getMemoryScore();

    /**
     * DeviceCapabilities calls this with the lower-cased values of Build.MANUFACTURER and
     * Build.MODEL.
     */
    boolean matches(String manufacturer, String model);
}
