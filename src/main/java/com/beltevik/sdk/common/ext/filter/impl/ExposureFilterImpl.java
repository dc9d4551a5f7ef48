package com.beltevik.sdk.common.ext.filter.impl;

import android.opengl.GLES20;

import app.render.param.Parameter;
import app.filter.node.FilterNode;
import app.render.core.gl.filter.param.node.FilterType;

/**
 * Multiplies by 2 to the power of (value - 0.5) * 2: one stop either way, none at the 0.5 default.
 */
public class ExposureFilterImpl extends FilterNode<Parameter> {
    public int uniformLocation = -1;

    public ExposureFilterImpl() {
        super(FilterType.EXPOSURE.id);
    }

    @Override
    public void process() {
        GLES20.glUniform1f(uniformLocation, control != null ? control.getValue() : 0.5f);
    }

    @Override
    public void applyIndex(int programId) {
        uniformLocation = GLES20.glGetUniformLocation(programId, "exposure");
    }

    @Override
    public String getTypeName() {
        return "return vec4(input_color.rgb * pow(2.0, (exposure - 0.5) * 2.0), input_color.a);";
    }

    @Override
    public String getLabel() {
        return "uniform highp float exposure;";
    }
}
