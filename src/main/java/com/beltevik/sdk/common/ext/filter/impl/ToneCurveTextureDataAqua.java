package com.beltevik.sdk.common.ext.filter.impl;

/**
 * Stand-in tone curve (see ComputedToneCurve), giving an aqua tint (green and blue raised, red lowered).
 */
public class ToneCurveTextureDataAqua extends ComputedToneCurve {
    public ToneCurveTextureDataAqua() {
        super(new float[]{0, 10, 20}, new float[]{240, 255, 255}, new float[]{1.15f, 0.95f, 0.85f});
    }
}
