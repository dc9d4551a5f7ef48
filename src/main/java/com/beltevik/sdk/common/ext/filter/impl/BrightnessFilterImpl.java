package com.beltevik.sdk.common.ext.filter.impl;

import app.render.core.gl.filter.param.node.FilterType;

/**
 * Adds the control value minus the 0.5 default to red, green and blue.
 */
public class BrightnessFilterImpl extends UniformFilterImpl {
    public BrightnessFilterImpl() {
        super(FilterType.BRIGHTNESS.id, "brightness", 0.5f);
    }

    @Override
    public String getTypeName() {
        return "return vec4(input_color.rgb + vec3(brightness - 0.5), input_color.a);";
    }
}
