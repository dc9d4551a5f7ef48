/*
 * Supplies a shader stage that clamps the colour. applyIndex finds the two vec3 uniforms that
 * getLabel declares in the linked program, and process uploads the bounds before each draw, so
 * applyIndex has to run first or both locations stay -1.
 */
package com.beltevik.sdk.common.ext.filter.impl;

import android.opengl.GLES20;

import app.render.param.Parameter;
import app.filter.node.FilterNode;
import app.render.core.gl.filter.param.node.FilterType;

import com.beltevik.sdk.common.ext.filter.ClampFilter;

/**
 * Clamps red, green and blue to the control's lower and upper bounds (0..1 by default).
 */
public class ClampFilterImpl extends FilterNode<Parameter> {
    public int lowerLocation = -1;
    public int upperLocation = -1;

    public ClampFilterImpl() {
        super(FilterType.CLAMP.id);
    }

    @Override
    public void process() {
        float[] lower = {0, 0, 0};
        float[] upper = {1, 1, 1};
        // With no control, or a control that is not a ClampFilter, the bounds stay 0..1, which
        // leave a colour already in 0..1 unchanged.
        if (control instanceof ClampFilter) {
            lower = ((ClampFilter) control).getLowerBounds();
            upper = ((ClampFilter) control).getUpperBounds();
        }
        // A count of 1 reads three floats from offset 0, so each bounds array needs at least three
        // entries.
        GLES20.glUniform3fv(lowerLocation, 1, lower, 0);
        GLES20.glUniform3fv(upperLocation, 1, upper, 0);
    }

    @Override
    public void applyIndex(int programId) {
        lowerLocation = GLES20.glGetUniformLocation(programId, "clamp_lower");
        upperLocation = GLES20.glGetUniformLocation(programId, "clamp_upper");
    }

    @Override
    public String getTypeName() {
        return "return vec4(clamp(input_color.rgb, clamp_lower, clamp_upper), input_color.a);";
    }

    @Override
    public String getLabel() {
        return "uniform highp vec3 clamp_lower;uniform highp vec3 clamp_upper;";
    }
}
