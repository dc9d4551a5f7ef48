package com.beltevik.sdk.common.ext.filter.impl;

import app.render.core.gl.filter.param.node.FilterType;

/**
 * Multiplies by 2 to the power of (value - 0.5) * 2: one stop either way, none at the 0.5 default.
 */
public class ExposureFilterImpl extends UniformFilterImpl {
    public ExposureFilterImpl() {
        super(FilterType.EXPOSURE.id, "exposure", 0.5f);
    }

    @Override
    public String getTypeName() {
        return "return vec4(input_color.rgb * pow(2.0, (exposure - 0.5) * 2.0), input_color.a);";
    }
}
