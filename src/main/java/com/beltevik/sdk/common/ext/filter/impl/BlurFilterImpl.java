package com.beltevik.sdk.common.ext.filter.impl;

import app.render.core.gl.filter.param.node.FilterType;

/**
 * Box blur of 3 x 3 samples spread over up to 1% of the image, set by the control value (0 default, no change).
 * It reads neighbouring pixels, so it samples the node's input texture (taken in linkInto) on
 * texture unit 5.
 */
public class BlurFilterImpl extends SampledFilterImpl {
    public BlurFilterImpl() {
        super(FilterType.BLUR.id, "blur_amount", 0f, "blur_texture", 5);
    }

    @Override
    public String getTypeName() {
        return "highp float r = 0.01 * blur_amount;highp vec3 sum = vec3(0.0);"
                + "for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++)"
                + " sum += texture2D(blur_texture, texture_coordinate + vec2(float(x), float(y)) * r).rgb;"
                + "return vec4(sum / 9.0, input_color.a);";
    }
}
