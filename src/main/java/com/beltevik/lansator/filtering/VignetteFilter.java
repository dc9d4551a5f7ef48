/*
 * Builds a per-pixel GLSL fragment that blends pixels toward a color according to their distance
 * from a center point, and feeds it its parameters. The shader text comes from
 * getFragmentVariableDeclarations and getFragmentFilterFunctionBody. After the program is linked,
 * getUniformLocations caches each uniform location, and setupUniforms uploads the current field
 * values to them. The setters only check and store values on the Java side, so a change reaches
 * the GPU at the next setupUniforms call.
 */
package com.beltevik.lansator.filtering;

import android.opengl.GLES20;

import com.beltevik.lansator.ErrorHandler;

public class VignetteFilter extends PerPixelFilter {
    /**
     * Scale applied to both axes before distances are measured, so the fade stays round on a
     * non-square image; it is {1,1} until setImageSize is called.
     */
    private float[] aspect_correction_ = {1,1};
    private float[] vignette_center_ = {0.5f, 0.5f};
    private float[] vignette_color_ = {0.0f, 0.0f, 0.0f};
    private float vignette_start_ = 0;
    private float vignette_end_ = 1;

    /**
     * Each location stays -1 until getUniformLocations runs, and OpenGL ignores uploads to
     * location -1, so setupUniforms called before that has no effect.
     */
    private int aspect_correction_uniform_= -1;
    private int vignette_center_uniform_ = -1;
    private int vignette_color_uniform_ = -1;
    private int vignette_start_uniform_ = -1;
    private int vignette_end_uniform_ = -1;
    boolean rotated_ = false;

    @Override public String getFragmentFilterFunctionBody() {
        // With is_drawn_on_screen the two correction components are swapped by .yx. smoothstep
        // gives 0 at or inside vignette_start and 1 at or beyond vignette_end, and mix moves the
        // color that far toward vignette_color while keeping the input alpha. Example: start 0.3,
        // uploaded end 1.5, d 0.9 gives t 0.5 and percent 0.5.
        return "highp vec2 correction = aspect_correction" + (is_drawn_on_screen ? ".yx;" : ";") +
                "highp float d = distance (correction * texture_coordinate, correction * vignette_center);"
                + "highp float percent = smoothstep (vignette_start, vignette_end, d);"
                + "return vec4 (mix (input_color.rgb, vignette_color, percent), input_color.a);";
    }

    @Override public String getFragmentVariableDeclarations() {
        return "uniform highp vec2 aspect_correction;"
                + "uniform highp vec2 vignette_center;"
                + "uniform highp vec3 vignette_color;"
                + "uniform highp float vignette_start;"
                + "uniform highp float vignette_end;";
    }

    @Override public void getUniformLocations(int program) {
        // Each name must match a uniform declared in getFragmentVariableDeclarations; a name the
        // linked program lacks yields -1.
        aspect_correction_uniform_ = GLES20.glGetUniformLocation(program, "aspect_correction");
        vignette_center_uniform_ = GLES20.glGetUniformLocation(program, "vignette_center");
        vignette_color_uniform_ = GLES20.glGetUniformLocation(program, "vignette_color");
        vignette_start_uniform_ = GLES20.glGetUniformLocation(program, "vignette_start");
        vignette_end_uniform_ = GLES20.glGetUniformLocation(program, "vignette_end");
    }

    /**
     * Returns a copy, so a caller cannot change the stored center without going through the
     * setter's range checks.
     */
    public float[] getVignetteCenter() {
        return vignette_center_.clone();
    }

    public float[] getVignetteColor() {
        return vignette_color_.clone();
    }

    public float getVignetteEnd() {
        return vignette_end_;
    }

    public float getVignetteStart() {
        return vignette_start_;
    }

    /**
     * Puts the larger side over the smaller on the longer axis: 1920x1080 gives {1.777, 1},
     * 1080x1920 gives {1, 1.777}, and a square gives {1,1}.
     */
    public void setImageSize(int width, int height) {
        ErrorHandler.expectGreaterThan(width, 0);
        ErrorHandler.expectGreaterThan(height, 0);
        if (width > height) {
            // The cast forces float division; integer division would turn 1920 / 1080 into 1.
            aspect_correction_[0] = width / (float)height;
            aspect_correction_[1] = 1;
        } else if (width < height) {
            aspect_correction_[0] = 1;
            aspect_correction_[1] = height / (float)width;
        } else {
            aspect_correction_[0] = 1;
            aspect_correction_[1] = 1;
        }
    }

    /**
     * Each component must lie in [0,1] texture coordinates, and the array is copied, so later
     * changes to the caller's array do not reach the filter.
     */
    public void setVignetteCenter(float[] center) {
        ErrorHandler.expectEqual(center.length, 2);
        ErrorHandler.expectGreaterEqual(center[0], 0.0f);
        ErrorHandler.expectGreaterEqual(center[1], 0.0f);
        ErrorHandler.expectLessEqual(center[0], 1.0f);
        ErrorHandler.expectLessEqual(center[1], 1.0f);

        vignette_center_ = center.clone();
    }

    public void setVignetteColor(float[] color) {
        ErrorHandler.expectEqual(color.length, 3);
        ErrorHandler.expectGreaterEqual(color[0], 0.0f);
        ErrorHandler.expectGreaterEqual(color[1], 0.0f);
        ErrorHandler.expectGreaterEqual(color[1], 0.0f);
        ErrorHandler.expectLessEqual(color[0], 1.0f);
        ErrorHandler.expectLessEqual(color[1], 1.0f);
        ErrorHandler.expectLessEqual(color[1], 1.0f);

        vignette_color_ = color.clone();
    }

    /**
     * Both ends must lie in [0,1], with start no greater than end.
     */
    public void setVignetteRange(float start, float end) {
        ErrorHandler.expectGreaterEqual(start, 0.0f);
        ErrorHandler.expectLessEqual(start, 1.0f);
        ErrorHandler.expectGreaterEqual(end, 0.0f);
        ErrorHandler.expectLessEqual(end, 1.0f);
        ErrorHandler.expectLessEqual(start, end);

        vignette_start_ = start;
        vignette_end_ = end;
    }

    @Override public void setupUniforms() {
        // Each upload goes to the program currently in use, so that program has to be bound when
        // this runs.
        GLES20.glUniform2fv(aspect_correction_uniform_, 1, aspect_correction_, 0);
        GLES20.glUniform2fv(vignette_center_uniform_, 1, vignette_center_, 0);
        GLES20.glUniform3fv(vignette_color_uniform_, 1, vignette_color_, 0);
        GLES20.glUniform1f(vignette_start_uniform_, vignette_start_);
        // The shader receives 1.5 times the stored end, so the default end of 1 reaches full
        // vignette color at distance 1.5; getVignetteEnd still returns the unscaled value.
        GLES20.glUniform1f(vignette_end_uniform_, 1.5f*vignette_end_);
    }
}
