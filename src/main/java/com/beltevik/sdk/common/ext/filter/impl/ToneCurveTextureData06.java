package com.beltevik.sdk.common.ext.filter.impl;

/**
 * Stand-in tone curve (see ComputedToneCurve), giving a warm look (red raised, blue lowered).
 */
public class ToneCurveTextureData06 extends ComputedToneCurve {
    public ToneCurveTextureData06() {
        super(new float[]{0, 0, 0}, new float[]{255, 250, 235}, new float[]{0.85f, 0.95f, 1.15f});
    }
}
