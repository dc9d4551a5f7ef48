package com.beltevik.sdk.common.ext.filter.impl;

import app.render.core.gl.filter.param.node.FilterType;

/**
 * Raises saturation by the control value (0 default, no change), less where the colour reads as skin (red over green over blue).
 */
public class SkinTonePreservingSaturationFilterImpl extends UniformFilterImpl {
    public SkinTonePreservingSaturationFilterImpl() {
        super(FilterType.SKINTONESATURATION.id, "skinToneSaturation", 0f);
    }

    @Override
    public String getTypeName() {
        return "highp float luminance = dot(input_color.rgb, vec3(0.299, 0.587, 0.114));highp float skin = smoothstep(0.2, 0.0, abs(input_color.r - input_color.g - 0.2)) * step(input_color.b, input_color.g);return vec4(mix(vec3(luminance), input_color.rgb, 1.0 + skinToneSaturation * (1.0 - skin)), input_color.a);";
    }
}
