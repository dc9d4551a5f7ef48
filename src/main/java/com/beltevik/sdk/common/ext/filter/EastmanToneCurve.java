/*
 * Tone curve parameter rendered by EastmanToneCurveImpl; as a ClampedParameter, it replaces any
 * other tone curve when added.
 */
package com.beltevik.sdk.common.ext.filter;

import app.render.param.ClampedParameter;

import com.beltevik.sdk.common.ext.filter.impl.EastmanToneCurveImpl;

public class EastmanToneCurve extends ClampedParameter {
    public EastmanToneCurve() {
        super("Eastman");
    }

    @Override
    public Class getEffectClass() {
        return EastmanToneCurveImpl.class;
    }
}
