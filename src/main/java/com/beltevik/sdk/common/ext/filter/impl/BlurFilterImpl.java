package com.beltevik.sdk.common.ext.filter.impl;

import android.opengl.GLES20;

import app.filter.node.EventQueue;
import app.filter.node.FileFilters;
import app.render.param.Parameter;
import app.filter.node.FilterNode;
import app.render.core.gl.filter.param.node.FilterType;

/**
 * Box blur of 3 x 3 samples spread over up to 1% of the image, set by the control value (0 default, no change).
 * It reads neighbouring pixels, so it samples the node's input texture (taken in linkInto) on
 * texture unit 5.
 */
public class BlurFilterImpl extends FilterNode<Parameter> {
    public int amountLocation = -1;
    public int textureLocation = -1;
    public int sourceTexture = 0;

    public BlurFilterImpl() {
        super(FilterType.BLUR.id);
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
        amountLocation = GLES20.glGetUniformLocation(programId, "blur_amount");
        textureLocation = GLES20.glGetUniformLocation(programId, "blur_texture");
    }

    @Override
    public void release() {
        GLES20.glUniform1i(textureLocation, 5);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceTexture);
    }

    @Override
    public void onFinish() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public String getTypeName() {
        return "highp float r = 0.01 * blur_amount;highp vec3 sum = vec3(0.0);"
                + "for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++)"
                + " sum += texture2D(blur_texture, texture_coordinate + vec2(float(x), float(y)) * r).rgb;"
                + "return vec4(sum / 9.0, input_color.a);";
    }

    @Override
    public String getLabel() {
        return "uniform sampler2D blur_texture;uniform highp float blur_amount;";
    }
}
