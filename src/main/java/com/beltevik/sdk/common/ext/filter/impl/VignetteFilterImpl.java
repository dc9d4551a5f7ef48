/*
 * Supplies a vignette stage. applyIndex stores the four uniform locations that getLabel declares.
 * process derives a fall-off band from the control on each draw, and the shader feeds that band to
 * smoothstep over each pixel's distance from the center.
 */
package com.beltevik.sdk.common.ext.filter.impl;

import android.opengl.GLES20;

import app.render.param.Parameter;
import app.filter.node.FilterNode;
import app.render.core.gl.filter.param.node.FilterType;

import com.beltevik.sdk.common.ext.filter.VignetteFilter;

/**
 * Darkens (towards the control's colour) with the distance from the control's center. The
 * strength 0..0.5 moves the start of the fall-off in from 0.75, past the corners (0.707), so the
 * 0 default leaves the image unchanged; softness widens the fall-off.
 */
public class VignetteFilterImpl extends FilterNode<Parameter> {
    public int centerLocation = -1;
    public int colorLocation = -1;
    public int startLocation = -1;
    public int endLocation = -1;

    public VignetteFilterImpl() {
        super(FilterType.VIGNETTE.id);
    }

    @Override
    public void process() {
        // Without a control the strength is 0. A control that is not a VignetteFilter still
        // supplies its value, but keeps the centred, black, zero-softness defaults.
        float value = control != null ? control.getValue() : 0f;
        float[] center = {0.5f, 0.5f};
        float[] color = {0, 0, 0};
        float softness = 0;
        if (control instanceof VignetteFilter) {
            VignetteFilter vignette = (VignetteFilter) control;
            center = vignette.getCenter();
            color = vignette.getColor();
            softness = vignette.getSoftness();
        }
        // Example: value 0.25 with softness 0.4 gives start 0.5 and end 0.5 + 0.25 + 0.2 = 0.95.
        // Value 0 gives start 0.75, beyond the 0.707 corner distance from the default centre, so
        // nothing darkens.
        float start = 0.75f - value;
        GLES20.glUniform2fv(centerLocation, 1, center, 0);
        GLES20.glUniform3fv(colorLocation, 1, color, 0);
        GLES20.glUniform1f(startLocation, start);
        GLES20.glUniform1f(endLocation, start + 0.25f + 0.5f * softness);
    }

    @Override
    public void applyIndex(int programId) {
        centerLocation = GLES20.glGetUniformLocation(programId, "vignette_center");
        colorLocation = GLES20.glGetUniformLocation(programId, "vignette_color");
        startLocation = GLES20.glGetUniformLocation(programId, "vignette_start");
        endLocation = GLES20.glGetUniformLocation(programId, "vignette_end");
    }

    @Override
    public String getTypeName() {
        // percent is 0 closer than start and 1 beyond end. smoothstep needs start below end, which
        // holds while softness is not negative, since end is then at least start + 0.25.
        return "highp float d = distance(texture_coordinate, vignette_center);"
                + "highp float percent = smoothstep(vignette_start, vignette_end, d);"
                + "return vec4(mix(input_color.rgb, vignette_color, percent), input_color.a);";
    }

    @Override
    public String getLabel() {
        return "uniform highp vec2 vignette_center;"
                + "uniform highp vec3 vignette_color;"
                + "uniform highp float vignette_start;"
                + "uniform highp float vignette_end;";
    }
}
