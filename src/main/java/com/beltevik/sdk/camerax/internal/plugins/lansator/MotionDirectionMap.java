/*
 * Static lookup from MotionDirectionHint ordinal to a small integer case label, filled once at
 * class initialization.
 */
package com.beltevik.sdk.camerax.internal.plugins.lansator;

import beltevik.vislib.MotionDirectionHint;

/** Switch table for {@link MotionDirectionHint}: maps each ordinal to its branch number. */
public abstract class MotionDirectionMap {

    /**
     * Sized to all enum constants; any constant not assigned below keeps the default 0.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[MotionDirectionHint.values().length];

    static {
        $EnumSwitchMapping$0[MotionDirectionHint.MOTION_UP.ordinal()] = 1;
        $EnumSwitchMapping$0[MotionDirectionHint.MOTION_RIGHT.ordinal()] = 2;
        $EnumSwitchMapping$0[MotionDirectionHint.MOTION_DOWN.ordinal()] = 3;
        $EnumSwitchMapping$0[MotionDirectionHint.MOTION_LEFT.ordinal()] = 4;
    }
}
