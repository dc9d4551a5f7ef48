/*
 * Tone curve parameter rendered by HorensteinToneCurveImpl; as a ClampedParameter, it replaces any
 * other tone curve when added.
 */
package com.beltevik.sdk.common.ext.filter;

import app.render.param.ClampedParameter;

import com.beltevik.sdk.common.ext.filter.impl.HorensteinToneCurveImpl;

public class HorensteinToneCurve extends ClampedParameter {

    public HorensteinToneCurve() {
        super("Horenstein");
    }

    @Override
    public Class getEffectClass() {
        return HorensteinToneCurveImpl.class;
    }
}
