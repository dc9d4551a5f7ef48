/*
 * Tone curve parameter rendered by GingerToneCurveImpl; as a ClampedParameter, it replaces any
 * other tone curve when added.
 */
package com.beltevik.sdk.common.ext.filter;

import app.render.param.ClampedParameter;

import com.beltevik.sdk.common.ext.filter.impl.GingerToneCurveImpl;

public class GingerToneCurve extends ClampedParameter {
    public GingerToneCurve() {
        super("Ginger");
    }

    @Override
    public Class getEffectClass() {
        return GingerToneCurveImpl.class;
    }
}
