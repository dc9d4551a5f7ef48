/*
 * Holds a table indexed by FormatVersion ordinal, filled once at class load: VERSION_1 maps to 1,
 * VERSION_3 to 2, and the rest stay 0.
 */
package app.media2;

public abstract class FormatVersionMap {

    // Maps FormatVersion ordinals to switch case indices
    public static final int[] VERSION_CASES = new int[FormatVersion.values().length];

    static {
        try {
            VERSION_CASES[FormatVersion.VERSION_1.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            VERSION_CASES[FormatVersion.VERSION_3.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
    }
}
