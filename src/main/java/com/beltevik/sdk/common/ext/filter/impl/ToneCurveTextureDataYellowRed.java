package com.beltevik.sdk.common.ext.filter.impl;

/**
 * Stand-in tone curve (see ComputedToneCurve), giving a yellow-red tint (red and green raised, blue lowered).
 */
public class ToneCurveTextureDataYellowRed extends ComputedToneCurve {
    public ToneCurveTextureDataYellowRed() {
        super(new float[]{10, 5, 0}, new float[]{255, 255, 220}, new float[]{0.85f, 0.95f, 1.2f});
    }
}
