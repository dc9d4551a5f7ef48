package com.beltevik.sdk.common.ext.filter.impl;

import app.render.core.gl.filter.param.node.FilterType;

/**
 * Mixes between grey (0) and the colour (0.5 default) and beyond it up to twice the saturation (1).
 */
public class SaturationFilterImpl extends UniformFilterImpl {
    public SaturationFilterImpl() {
        super(FilterType.SATURATION.id, "saturation", 0.5f);
    }

    @Override
    public String getTypeName() {
        return "highp float luminance = dot(input_color.rgb, vec3(0.299, 0.587, 0.114));return vec4(mix(vec3(luminance), input_color.rgb, 2.0 * saturation), input_color.a);";
    }
}
