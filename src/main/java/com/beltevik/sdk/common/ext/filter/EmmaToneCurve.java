/*
 * Tone curve parameter rendered by EmmaToneCurveImpl; as a ClampedParameter, it replaces any other
 * tone curve when added.
 */
package com.beltevik.sdk.common.ext.filter;

import app.render.param.ClampedParameter;

import com.beltevik.sdk.common.ext.filter.impl.EmmaToneCurveImpl;

public class EmmaToneCurve extends ClampedParameter {
    public EmmaToneCurve() {
        super("Emma");
    }

    @Override
    public Class getEffectClass() {
        return EmmaToneCurveImpl.class;
    }
}
