package com.beltevik.sdk.common.ext.filter.impl;

import android.opengl.GLES20;

import app.filter.node.EventQueue;
import app.filter.node.FileFilters;
import app.render.param.Parameter;
import app.filter.node.FilterNode;
import app.render.core.gl.filter.param.node.FilterType;

/**
 * Unsharp mask: adds the difference from the four neighbours, times the control value (0 default, no change).
 * It reads neighbouring pixels, so it samples the node's input texture (taken in linkInto) on
 * texture unit 4.
 */
public class SharpenFilterImpl extends FilterNode<Parameter> {
    public int amountLocation = -1;
    public int textureLocation = -1;
    public int sourceTexture = 0;

    public SharpenFilterImpl() {
        super(FilterType.SHARPEN.id);
    }

    @Override
    public void linkInto(EventQueue[] pool, boolean lastUnpainted, FileFilters filters) {
        sourceTexture = pool[0].id;
        super.linkInto(pool, lastUnpainted, filters);
    }

    @Override
    public void process() {
        GLES20.glUniform1f(amountLocation, control != null ? control.getValue() : 0f);
    }

    @Override
    public void applyIndex(int programId) {
        amountLocation = GLES20.glGetUniformLocation(programId, "sharpen_amount");
        textureLocation = GLES20.glGetUniformLocation(programId, "sharpen_texture");
    }

    @Override
    public void release() {
        GLES20.glUniform1i(textureLocation, 4);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceTexture);
    }

    @Override
    public void onFinish() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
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

    @Override
    public String getLabel() {
        return "uniform sampler2D sharpen_texture;uniform highp float sharpen_amount;";
    }
}
