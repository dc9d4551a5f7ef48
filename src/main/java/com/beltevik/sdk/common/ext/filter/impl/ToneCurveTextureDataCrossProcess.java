package com.beltevik.sdk.common.ext.filter.impl;

/**
 * Stand-in tone curve (see ComputedToneCurve), giving a cross-processed look (strong red and green, flat yellowish blue).
 */
public class ToneCurveTextureDataCrossProcess extends ComputedToneCurve {
    public ToneCurveTextureDataCrossProcess() {
        super(new float[]{0, 0, 40}, new float[]{255, 255, 200}, new float[]{1.2f, 1.1f, 1.0f});
    }
}
