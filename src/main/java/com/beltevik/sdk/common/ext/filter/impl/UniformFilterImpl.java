/*
 * Base for filters driven by one float. applyIndex stores the location of the uniform that
 * getLabel declares, and process writes the control's value before each draw, or the default while
 * no control is set.
 */
package com.beltevik.sdk.common.ext.filter.impl;

import android.opengl.GLES20;

import app.render.param.Parameter;
import app.filter.node.FilterNode;

/**
 * A filter of one float uniform, set to the control value (or the default without a control).
 */
public abstract class UniformFilterImpl extends FilterNode<Parameter> {
    public int uniformLocation = -1;
    private final String uniformName;
    private final float defaultValue;

    protected UniformFilterImpl(int index, String uniformName, float defaultValue) {
        super(index);
        this.uniformName = uniformName;
        this.defaultValue = defaultValue;
    }

    @Override
    public void process() {
        // While uniformLocation is still -1, before applyIndex has run, GL ignores this write.
        GLES20.glUniform1f(uniformLocation, control != null ? control.getValue() : defaultValue);
    }

    @Override
    public void applyIndex(int programId) {
        uniformLocation = GLES20.glGetUniformLocation(programId, uniformName);
    }

    @Override
    public String getLabel() {
        return "uniform highp float " + uniformName + ";";
    }
}
