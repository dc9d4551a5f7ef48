package com.beltevik.sdk.common.ext.filter.impl;

import app.filter.node.ShortArraySource;

/**
 * Tone curve data in the layout of ToneCurveTextureData02: 256 entries of red, green, blue,
 * 0..255 each. Stand-in for the tables the tree lacks: the curve is computed, per channel
 * out = lift + (gain - lift) * in^gamma.
 */
public abstract class ComputedToneCurve implements ShortArraySource {
    public final float[] lift;
    public final float[] gain;
    public final float[] gamma;

    protected ComputedToneCurve(float[] lift, float[] gain, float[] gamma) {
        this.lift = lift;
        this.gain = gain;
        this.gamma = gamma;
    }

    @Override
    public short[] getShorts() {
        short[] curve = new short[256 * 3];
        for (int i = 0; i < 256; i++) {
            for (int c = 0; c < 3; c++) {
                double x = Math.pow(i / 255.0, gamma[c]);
                curve[i * 3 + c] = (short) Math.round(lift[c] + (gain[c] - lift[c]) * x);
            }
        }
        return curve;
    }
}
