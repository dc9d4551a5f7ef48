/*
 * Adds a sampler to the single float uniform. applyIndex finds both uniform locations, and
 * linkInto records the id of the first pooled input before the base linking runs. bindTextures and
 * onFinish bracket the draw by binding, then unbinding, the texture from texture() on the
 * subclass's own unit. The tone curve overrides texture() to sample its curve texture instead.
 */
package com.beltevik.sdk.common.ext.filter.impl;

import android.opengl.GLES20;

import app.filter.node.EventQueue;
import app.filter.node.FileFilters;

/**
 * A float uniform filter that also samples a texture on a texture unit of its own, bound from
 * bindTextures to onFinish: the node's input texture (taken in linkInto) unless texture() says otherwise.
 */
public abstract class SampledFilterImpl extends UniformFilterImpl {
    public int textureLocation = -1;
    public int sourceTexture = 0;
    private final String textureName;
    private final int textureUnit;

    protected SampledFilterImpl(int index, String uniformName, float defaultValue, String textureName, int textureUnit) {
        super(index, uniformName, defaultValue);
        this.textureName = textureName;
        this.textureUnit = textureUnit;
    }

    protected int texture() {
        return sourceTexture;
    }

    @Override
    public void linkInto(EventQueue[] pool, boolean lastUnpainted, FileFilters filters) {
        // pool must hold at least one entry, since element 0 is read without a check.
        sourceTexture = pool[0].id;
        super.linkInto(pool, lastUnpainted, filters);
    }

    @Override
    public void applyIndex(int programId) {
        super.applyIndex(programId);
        textureLocation = GLES20.glGetUniformLocation(programId, textureName);
    }

    @Override
    public void bindTextures() {
        // The sampler uniform takes the unit number, not the texture id. Each subclass uses its
        // own unit (3, 4 and 5), so their textures don't displace one another.
        GLES20.glUniform1i(textureLocation, textureUnit);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture());
    }

    @Override
    public void onFinish() {
        // Clears the unit this stage bound, so the texture is no longer attached to it for later
        // stages.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public String getLabel() {
        // The sampler declaration comes first, followed by the float uniform from the base class.
        return "uniform sampler2D " + textureName + ";" + super.getLabel();
    }
}
