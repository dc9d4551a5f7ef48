package com.beltevik.sdk.common.ext.filter.impl;

import app.filter.node.ShortArraySource;

/**
 * Tone curve data in the layout of ToneCurveTextureData02: 256 entries of red, green, blue,
 * 0..255 each. Stand-in: the original table is not in the tree, so the curve is computed, per
 * channel out = lift + (gain - lift) * in^gamma, giving a faded look (lifted blacks, lowered whites).
 */
public class ToneCurveTextureData17 implements ShortArraySource {
    public static final float[] LIFT = {30, 28, 30};
    public static final float[] GAIN = {235, 235, 230};
    public static final float[] GAMMA = {1.0f, 1.0f, 1.0f};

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
