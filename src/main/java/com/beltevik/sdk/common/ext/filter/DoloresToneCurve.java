/*
 * Tone curve parameter rendered by DoloresToneCurveImpl; as a ClampedParameter, it replaces any
 * other tone curve when added.
 */
package com.beltevik.sdk.common.ext.filter;

import app.render.param.ClampedParameter;

import com.beltevik.sdk.common.ext.filter.impl.DoloresToneCurveImpl;

public class DoloresToneCurve extends ClampedParameter {
    public DoloresToneCurve() {
        super("Dolores");
    }

    @Override
    public Class getEffectClass() {
        return DoloresToneCurveImpl.class;
    }
}
