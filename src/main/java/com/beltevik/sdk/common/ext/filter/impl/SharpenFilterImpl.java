package com.beltevik.sdk.common.ext.filter.impl;

import app.render.core.gl.filter.param.node.FilterType;

/**
 * Unsharp mask: adds the difference from the four neighbours, times the control value (0 default, no change).
 * It reads neighbouring pixels, so it samples the node's input texture (taken in linkInto) on
 * texture unit 4.
 */
public class SharpenFilterImpl extends SampledFilterImpl {
    public SharpenFilterImpl() {
        super(FilterType.SHARPEN.id, "sharpen_amount", 0f, "sharpen_texture", 4);
    }

    @Override
    public String getTypeName() {
        return "highp vec2 dx = vec2(0.001, 0.0);highp vec2 dy = vec2(0.0, 0.001);"
                + "highp vec3 around = texture2D(sharpen_texture, texture_coordinate + dx).rgb"
                + " + texture2D(sharpen_texture, texture_coordinate - dx).rgb"
                + " + texture2D(sharpen_texture, texture_coordinate + dy).rgb"
                + " + texture2D(sharpen_texture, texture_coordinate - dy).rgb;"
                + "return vec4(input_color.rgb * (1.0 + 4.0 * sharpen_amount) - around * sharpen_amount, input_color.a);";
    }
}
