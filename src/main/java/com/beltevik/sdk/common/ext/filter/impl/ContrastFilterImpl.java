package com.beltevik.sdk.common.ext.filter.impl;

import app.render.core.gl.filter.param.node.FilterType;

/**
 * Scales the distance from mid grey by twice the control value; the 0.5 default leaves it unchanged.
 */
public class ContrastFilterImpl extends UniformFilterImpl {
    public ContrastFilterImpl() {
        super(FilterType.CONTRAST.id, "contrast", 0.5f);
    }

    @Override
    public String getTypeName() {
        return "return vec4((input_color.rgb - vec3(0.5)) * (2.0 * contrast) + vec3(0.5), input_color.a);";
    }
}
