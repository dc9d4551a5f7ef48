/*
 * Tone curve parameter rendered by BukowskiToneCurveImpl; as a ClampedParameter, it replaces any
 * other tone curve when added.
 */
package com.beltevik.sdk.common.ext.filter;

import app.render.param.ClampedParameter;

import com.beltevik.sdk.common.ext.filter.impl.BukowskiToneCurveImpl;

public class BukowskiToneCurve extends ClampedParameter {
    public BukowskiToneCurve() {
        super("Bukowski");
    }

    @Override
    public Class getEffectClass() {
        return BukowskiToneCurveImpl.class;
    }
}
