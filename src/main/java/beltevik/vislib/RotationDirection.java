/*
 * Lists four rotation directions, including an unspecified choice and an automatic one.
 */
package beltevik.vislib;

import proguard.KeepNative;

@KeepNative
public enum RotationDirection {
    UNSPECIFIED,
    CLOCKWISE,
    COUNTERCLOCKWISE,
    AUTOSELECT
}
