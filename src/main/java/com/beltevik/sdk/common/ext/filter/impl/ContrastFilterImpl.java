package com.beltevik.sdk.common.ext.filter.impl;

import android.opengl.GLES20;

import app.render.param.Parameter;
import app.filter.node.FilterNode;
import app.render.core.gl.filter.param.node.FilterType;

/**
 * Scales the distance from mid grey by twice the control value; the 0.5 default leaves it unchanged.
 */
public class ContrastFilterImpl extends FilterNode<Parameter> {
    public int uniformLocation = -1;

    public ContrastFilterImpl() {
        super(FilterType.CONTRAST.id);
    }

    @Override
    public void process() {
        GLES20.glUniform1f(uniformLocation, control != null ? control.getValue() : 0.5f);
    }

    @Override
    public void applyIndex(int programId) {
        uniformLocation = GLES20.glGetUniformLocation(programId, "contrast");
    }

    @Override
    public String getTypeName() {
        return "return vec4((input_color.rgb - vec3(0.5)) * (2.0 * contrast) + vec3(0.5), input_color.a);";
    }

    @Override
    public String getLabel() {
        return "uniform highp float contrast;";
    }
}
