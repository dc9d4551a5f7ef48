package com.beltevik.sdk.common.ext.filter.impl;

import android.opengl.GLES20;

import app.render.param.Parameter;
import app.filter.node.FilterNode;
import app.render.core.gl.filter.param.node.FilterType;

/**
 * Adds the control value minus the 0.5 default to red, green and blue.
 */
public class BrightnessFilterImpl extends FilterNode<Parameter> {
    public int uniformLocation = -1;

    public BrightnessFilterImpl() {
        super(FilterType.BRIGHTNESS.id);
    }

    @Override
    public void process() {
        GLES20.glUniform1f(uniformLocation, control != null ? control.getValue() : 0.5f);
    }

    @Override
    public void applyIndex(int programId) {
        uniformLocation = GLES20.glGetUniformLocation(programId, "brightness");
    }

    @Override
    public String getTypeName() {
        return "return vec4(input_color.rgb + vec3(brightness - 0.5), input_color.a);";
    }

    @Override
    public String getLabel() {
        return "uniform highp float brightness;";
    }
}
