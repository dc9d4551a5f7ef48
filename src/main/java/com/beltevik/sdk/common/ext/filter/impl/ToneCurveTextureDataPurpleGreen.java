package com.beltevik.sdk.common.ext.filter.impl;

/**
 * Stand-in tone curve (see ComputedToneCurve), giving purple shadows and green highlights.
 */
public class ToneCurveTextureDataPurpleGreen extends ComputedToneCurve {
    public ToneCurveTextureDataPurpleGreen() {
        super(new float[]{35, 0, 35}, new float[]{235, 255, 235}, new float[]{1.0f, 1.1f, 1.0f});
    }
}
