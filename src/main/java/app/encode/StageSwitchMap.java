/*
 * Builds, once at class load, an array indexed by JobStage ordinal that holds a case number for
 * each stage.
 */
package app.encode;

// Case index of each JobStage for a switch over the stage.
public abstract class StageSwitchMap {
    /**
     * Sized from values(), so each ordinal has a slot; DATA_CACHE gets no entry and keeps 0, which
     * matches none of cases 1 to 4.
     */
    public static final int[] SWITCH_MAP = new int[JobStage.values().length];

    static {
        // Each NoSuchFieldError catch lets the remaining entries load when a constant is absent
        // from the JobStage present at run time.
        try {
            SWITCH_MAP[JobStage.INITIALIZE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            SWITCH_MAP[JobStage.METADATA.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            SWITCH_MAP[JobStage.SOURCE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            SWITCH_MAP[JobStage.FINISHED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}
