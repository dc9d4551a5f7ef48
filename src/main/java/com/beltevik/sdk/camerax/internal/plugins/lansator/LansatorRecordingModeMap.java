package com.beltevik.sdk.camerax.internal.plugins.lansator;

/** Switch table for {@link LansatorRecordingMode}: maps each ordinal to its branch number. */
public abstract class LansatorRecordingModeMap {

    /**
     * Unlisted constants keep the array default of 0. Listed ones map to branches 1 to 4.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[LansatorRecordingMode.values().length];

    static {
        $EnumSwitchMapping$0[LansatorRecordingMode.STAB3D.ordinal()] = 1;
        $EnumSwitchMapping$0[LansatorRecordingMode.PORTRAIT.ordinal()] = 2;
        $EnumSwitchMapping$0[LansatorRecordingMode.TURNTABLE.ordinal()] = 3;
        $EnumSwitchMapping$0[LansatorRecordingMode.MANUAL.ordinal()] = 4;
    }
}
