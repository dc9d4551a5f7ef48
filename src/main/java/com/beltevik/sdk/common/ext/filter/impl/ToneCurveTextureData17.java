package com.beltevik.sdk.common.ext.filter.impl;

/**
 * Stand-in tone curve (see ComputedToneCurve), giving a faded look (lifted blacks, lowered whites).
 */
public class ToneCurveTextureData17 extends ComputedToneCurve {
    public ToneCurveTextureData17() {
        super(new float[]{30, 28, 30}, new float[]{235, 235, 230}, new float[]{1.0f, 1.0f, 1.0f});
    }
}
