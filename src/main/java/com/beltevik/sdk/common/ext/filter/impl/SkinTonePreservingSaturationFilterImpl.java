package com.beltevik.sdk.common.ext.filter.impl;

import android.opengl.GLES20;

import app.render.param.Parameter;
import app.filter.node.FilterNode;
import app.render.core.gl.filter.param.node.FilterType;

/**
 * Raises saturation by the control value (0 default, no change), less where the colour reads as skin (red over green over blue).
 */
public class SkinTonePreservingSaturationFilterImpl extends FilterNode<Parameter> {
    public int uniformLocation = -1;

    public SkinTonePreservingSaturationFilterImpl() {
        super(FilterType.SKINTONESATURATION.id);
    }

    @Override
    public void process() {
        GLES20.glUniform1f(uniformLocation, control != null ? control.getValue() : 0f);
    }

    @Override
    public void applyIndex(int programId) {
        uniformLocation = GLES20.glGetUniformLocation(programId, "skinToneSaturation");
    }

    @Override
    public String getTypeName() {
        return "highp float luminance = dot(input_color.rgb, vec3(0.299, 0.587, 0.114));highp float skin = smoothstep(0.2, 0.0, abs(input_color.r - input_color.g - 0.2)) * step(input_color.b, input_color.g);return vec4(mix(vec3(luminance), input_color.rgb, 1.0 + skinToneSaturation * (1.0 - skin)), input_color.a);";
    }

    @Override
    public String getLabel() {
        return "uniform highp float skinToneSaturation;";
    }
}
