package com.beltevik.sdk.common.ext.filter;

import app.render.param.ClampedParameter;

import com.beltevik.sdk.common.ext.filter.impl.SuzanneToneCurveImpl;

public class SuzanneToneCurve extends ClampedParameter {
    public SuzanneToneCurve() {
        super("Suzanne");
    }

    @Override
    public Class getEffectClass() {
        return SuzanneToneCurveImpl.class;
    }
}
