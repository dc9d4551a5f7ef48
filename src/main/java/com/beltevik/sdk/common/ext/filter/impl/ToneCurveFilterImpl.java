package com.beltevik.sdk.common.ext.filter.impl;

import android.opengl.GLES20;

import app.filter.node.ShortArraySource;
import app.render.core.gl.filter.param.node.FilterType;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Maps each channel through the curve data: 256 entries of red, green, blue (0..255), uploaded
 * as a 256 x 1 RGB texture on texture unit 3. The control value mixes from the original colour
 * (0) to the full curve (1).
 */
public class ToneCurveFilterImpl extends SampledFilterImpl {
    public final ShortArraySource curveData;
    /**
     * -1 means there is no curve texture yet; process builds it, refresh sets it back.
     */
    public int curveTextureId = -1;

    public ToneCurveFilterImpl(ShortArraySource curveData) {
        super(FilterType.TONECURVE.id, "toneCurve_amount", 1f, "toneCurve_texture", 3);
        this.curveData = curveData;
    }

    @Override
    public void process() {
        super.process();
        if (curveTextureId < 0) {
            short[] curve = curveData.getShorts();
            ByteBuffer texBuffer = ByteBuffer.allocateDirect(curve.length);
            for (short s : curve) {
                texBuffer.put((byte) s);
            }
            ((Buffer) texBuffer).position(0);
            int[] handle = new int[1];
            GLES20.glGenTextures(1, handle, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, curve.length / 3, 1, 0,
                    GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, texBuffer);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            curveTextureId = handle[0];
        }
    }

    @Override
    public String getTypeName() {
        // Texel centres: 0 reads entry 0 at 0.5/256, 1 reads entry 255 at 255.5/256.
        return "highp vec3 x = (input_color.rgb * 255.0 + 0.5) / 256.0;"
                + "highp vec3 curved = vec3(texture2D(toneCurve_texture, vec2(x.r, 0.5)).r,"
                + " texture2D(toneCurve_texture, vec2(x.g, 0.5)).g,"
                + " texture2D(toneCurve_texture, vec2(x.b, 0.5)).b);"
                + "return vec4(mix(input_color.rgb, curved, toneCurve_amount), input_color.a);";
    }

    @Override
    protected int texture() {
        return curveTextureId;
    }

    @Override
    public void refresh() {
        curveTextureId = -1;
    }
}
