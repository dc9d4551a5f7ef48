package com.beltevik.sdk.common.ext.filter.impl;

import app.filter.node.ShortArraySource;

/**
 * Tone curve data in the layout of ToneCurveTextureData02: 256 entries of red, green, blue,
 * 0..255 each. Stand-in: the original table is not in the tree, so the curve is computed, per
 * channel out = lift + (gain - lift) * in^gamma, giving an aqua tint (green and blue raised, red lowered).
 */
public class ToneCurveTextureDataAqua implements ShortArraySource {
    public static final float[] LIFT = {0, 10, 20};
    public static final float[] GAIN = {240, 255, 255};
    public static final float[] GAMMA = {1.15f, 0.95f, 0.85f};

    @Override
    public short[] getShorts() {
        short[] curve = new short[256 * 3];
        for (int i = 0; i < 256; i++) {
            for (int c = 0; c < 3; c++) {
                double x = Math.pow(i / 255.0, GAMMA[c]);
                curve[i * 3 + c] = (short) Math.round(LIFT[c] + (GAIN[c] - LIFT[c]) * x);
            }
        }
        return curve;
    }
}
