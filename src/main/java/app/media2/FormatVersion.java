/*
 * Enumerates format versions from UNKNOWN (0) to VERSION_3 (3).
 */
package app.media2;

public enum FormatVersion {

    UNKNOWN(0),
    VERSION_1(1),
    VERSION_2(2),
    VERSION_3(3);

    FormatVersion(int version) {
    }
}
