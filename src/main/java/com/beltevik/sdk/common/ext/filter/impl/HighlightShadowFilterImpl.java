package com.beltevik.sdk.common.ext.filter.impl;

import android.opengl.GLES20;
import android.util.Log;

import app.render.param.Dimensioned;
import app.render.param.Parameter;
import app.filter.node.FilterNode;
import app.render.core.gl.filter.param.node.FilterType;

import com.beltevik.sdk.common.ext.filter.HighlightsFilter;
import com.beltevik.sdk.common.ext.filter.ShadowsFilter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A highlight and shadow adjustment filter implementation.
 */
public class HighlightShadowFilterImpl extends FilterNode<Parameter> implements Dimensioned {

    public boolean timingEnabled = false;
    public long[] timings;
    /**
     * 600 entries hold 200 rebuilds of three timestamps each: before computeCurve, after it, and
     * after the upload.
     */
    public int timingCapacity = 600;
    public int timingCount = 0;
    public boolean timingDumped = false;

    /**
     * 0.5 maps to control y 0.25 here and 0.75 for highlights, which are the identity points, so
     * the defaults leave the image unchanged.
     */
    public float shadowsValue = 0.5f; // 0.5 is default
    public float highlightsValue = 0.5f; // 0.5 is default
    /**
     * -99 lies outside the 0 to 1 control range, so the first process call rebuilds the curve.
     */
    public float lastShadowsValue = -99f; // marker to guard checks for updates
    public float lastHighlightsValue = -99f; // marker to guard checks for updates


    public int curveLutUniformLocation = -1;
    public int inverseNUniformLocation = -1;
    /**
     * -1 means there is no LUT texture yet. Process rebuilds while this is negative, and refresh
     * sets it back to -1.
     */
    public int lutTextureId = -1;

    public static final float[] defaultCurveX = {
            0.0f, 0.25f, 0.5f, 0.75f, 1.0f
    };
    /**
     * Control y values. computeCurve overwrites entries 1 and 3 in place on every rebuild.
     */
    public float[] curveControlY =  {
            0.0f, 0.25f, 0.5f, 0.75f, 1.0f
    };
    /**
     * 51 samples: x = 0 plus 50 steps of 0.02 up to 1.0. This must agree with the step passed to
     * computeCurve and the 1/51 sent to the shader.
     */
    public float[] sampledCurveX = new float[51];
    public float[] sampledCurveY = new float[51];


    public List<Parameter> filterControls = new ArrayList<Parameter>();


    public HighlightShadowFilterImpl() {
        super(FilterType.HIGHLIGHTSHADOW.id);

        if (timingEnabled) {
            timings = new long[timingCapacity];
            for (int i=0; i<timingCapacity; i++) {
                timings[i] = 0L;
            }
        }
    }

    /**
     * Updates the control in this filter and stores its value as the
     * highlights or shadows setting. The curve is rebuilt on the next
     * process call when the stored value differs from the last one used.
     * @param control the FilterControl to be set
     */
    @Override
    public void setControl(Parameter control) {
        this.control = control;
        // Each control object is listed once, so loadRows and loadValues report it once however
        // often it is set.
        if (!this.filterControls.contains(control)) {
            this.filterControls.add(control);
        }
        if (control instanceof HighlightsFilter) {
            this.setHighlights(control.getValue());
        } else if (control instanceof ShadowsFilter) {
            this.setShadows(control.getValue());
        } else {
            // A control of any other type stays in the list but changes neither value.
            Log.w("HighlightShadowFilter", "Unxpected FilterControl class: " + control);
        }
    }

    /**
     * Checks the state of the control value management to ensure
     * that any control value update is accounted for during render
     * processing.
     */
    @Override
    public void process() {

        // The shader maps luminance to texel centres: x = 0.5/51 + (50/51) * lum. So lum 0 reads
        // texel 0 at 0.5/51, and lum 1 reads texel 50 at 50.5/51.
        GLES20.glUniform1f(this.inverseNUniformLocation, (1.0f / 51.0f));

        //  It is sufficient to rebuild the curve and curve texture only when the
        //  shadows or highlights value change ...
        if (lutTextureId < 0 ||
                this.shadowsValue != this.lastShadowsValue ||
                this.highlightsValue != this.lastHighlightsValue) {
            if (this.timingEnabled) {
                if (this.timings == null) {
                    this.timings = new long[this.timingCapacity];
                }
                if (this.timingCount < this.timingCapacity) {
                    this.timings[this.timingCount++] = System.nanoTime();
                } else if (!this.timingDumped) {
                    // Once the array is full, the log is written only once. Entries are read in
                    // triples, giving compute time and upload time per rebuild.
                    Log.d("HighlightShadow", "timeArrayLong: " + Arrays.toString(timings));
                    for (int i = 0; i < this.timingCount; i += 3) {
                        long deltaA = this.timings[i+1] - this.timings[i];
                        long deltaB = this.timings[i+2] - this.timings[i+1];
                        Log.d("HighlightShadow", deltaA + ", " + deltaB);
                    }
                    this.timingDumped = true;
                }
            }

            //  Map 0-1 to 0.1->0.4
            float fixedShadow = shadowsValue * 0.3f + 0.1f;
            //  Map 0-1 to 0.9->0.6
            float fixedHighlight = highlightsValue * (-0.3f) + 0.9f;
            // Use the curve control points .1 and .9 to adjust shadows and highlights
            this.computeCurve(
                    fixedShadow, fixedHighlight,
                    defaultCurveX, this.curveControlY, 0.02f,
                    this.sampledCurveX, this.sampledCurveY);

            if (this.timingEnabled && this.timingCount < this.timingCapacity) {
                this.timings[this.timingCount++] = System.nanoTime();
            }
            int count = this.sampledCurveX.length;
            // Each sample gets three identical bytes (R, G, B). 51 samples give 153 bytes, which
            // is one texture row.
            byte[] curveBuffer = new byte[count*3];
            for (int i=0;i<count;i++) {
                // Scales 0 to 1 into 0 to 255. For example, 0.75 gives 191, stored as byte -65 but
                // read by GL as unsigned 191.
                byte value = (byte) Math.round(this.sampledCurveY[i] * 255);
                int baseIx = i*3;
                curveBuffer[baseIx] = value;
                curveBuffer[baseIx + 1] = value;
                curveBuffer[baseIx + 2] = value;
            }
            // Curve is represented as
            //  buffer with row for each point on curve
            //  each row has R, G and B bytes
            ByteBuffer texBuffer = ByteBuffer.allocateDirect(curveBuffer.length);
            // put leaves the position at the end. It is reset to 0 so glTexImage2D reads from the
            // first byte.
            texBuffer.put(curveBuffer);
            ((Buffer) texBuffer).position(0);
            if (this.lutTextureId >= 0) {
                GLES20.glDeleteTextures(1, new int[] { this.lutTextureId }, 0);
            }
            int texturehandl[] = new int[1];
            GLES20.glGenTextures(1, texturehandl, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturehandl[0]);
            // A 51 x 1 RGB texture. The shader samples it at y = 0.5 and reads only the red
            // channel.
            GLES20.glTexImage2D(
                    GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB,
                    count, 1, 0,
                    GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, texBuffer);
            // Width 51 is not a power of two. OpenGL ES 2.0 samples such textures only with
            // CLAMP_TO_EDGE wrapping and a non-mipmap min filter.
            GLES20.glTexParameteri(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Unbinding keeps later texture calls from altering the LUT; bindTextures binds it again
            // for drawing.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            this.lutTextureId = texturehandl[0];
            // These are stored only after the upload, so the next call skips the rebuild unless a
            // control value has changed.
            this.lastShadowsValue = this.shadowsValue;
            this.lastHighlightsValue = this.highlightsValue;
            if (this.timingEnabled && this.timingCount < this.timingCapacity) {
                this.timings[this.timingCount++] = System.nanoTime();
            }
        }
    }

    /**
     * Cubic Hermite basis on t in 0 to 1. h00 weights the left y, h10 the left tangent, h01 the
     * right y, and h11 the right tangent. h00(0) = 1 and h01(1) = 1.
     */
    public float hermiteBasis00(double t) {
        return (float) (2.0 * Math.pow(t, 3.0) - 3.0 * Math.pow(t, 2.0) + 1);
    }

    public float hermiteBasis10(double t) {
        return (float) (Math.pow(t, 3.0) - 2.0 * Math.pow(t, 2.0) + t);
    }

    public float hermiteBasis01(double t) {
        return (float) (-2.0 * Math.pow(t, 3.0) + 3 * Math.pow(t, 2.0));
    }

    public float hermiteBasis11(double t) {
        return (float) (Math.pow(t, 3.0) - Math.pow(t, 2.0));
    }

    /**
     * Sets the highlights filter control value (default = 0.5)
     * @param value new highlights filter control value
     */
    public void setHighlights(float value) { this.highlightsValue = value; }

    /**
     * Sets the shadows filter control value (default = 0.5)
     * @param value new shadows filter control value
     */
    public void setShadows(float value) { this.shadowsValue = value; }

    /**
     * Computes the actual tone curve to be applied to the input data,
     *  given the current shadows and highlights settings.
     *
     * The curve parameters are:
     *   input x value range:  0.0 -> 1.0 (normalized original luminance of a pixel)
     *   output y value range: 0.0 -> 1.0 (normalized adjusted luminance of a pixel)
     *
     * The Normal/default tonal curve is the identity curve (y equals x). Applying
     * this curve to pixels means output luminance value are unchanged when they are
     * displayed.
     *
     * leftX replaces the y value of the second control point (clamped to 0.1 -> 0.4) and
     * rightX the y value of the fourth control point (clamped to 0.6 -> 0.9). The curve
     * through the control points is sampled with monotone cubic Hermite interpolation.
     *
     * @param leftX y value for the second control point
     * @param rightX y value for the fourth control point
     * @param curveX x values of the control points
     * @param curveYin y values of the control points, updated in place
     * @param quantizeY spacing of the sampled x values
     * @param sampledX receives the sampled x values
     * @param sampledY receives the sampled y values
     */
    public void computeCurve(
            float leftX, float rightX,
            final float[] curveX, final float[] curveYin, float quantizeY,
            final float[] sampledX, final float[] sampledY)
    {
        //  Clamp the shadow point to 0.1 -> 0.4 and the highlight point to 0.6 -> 0.9
        leftX = Math.max(Math.min(leftX, 0.4f), 0.1f);
        rightX = Math.max(Math.min(rightX, 0.9f), 0.6f);

        // This is an alias, not a copy: the caller's curveYin is overwritten at indices 1 and 3,
        // so it needs at least four points. The filter passes five.
        final float[] curveYout = curveYin;

        final int pointCount = curveX.length;

        curveYout[1] = leftX;
        curveYout[3] = rightX;

        // m holds the secant slopes between knots, and x holds the tangent at each knot. The last
        // entry of m stays 0.
        final float[] m = new float[pointCount];
        final float[] x = new float[pointCount];

        int leftPoint = 0;
        int rightPoint = 1;

        // With y = 0, 0.1, 0.5, 0.75, 1 at x steps of 0.25, the slopes are 0.4, 1.6, 1.0, 1.0 and
        // the tangents are 0.4, 1.0, 1.3, 1.0, 1.0.
        for (int i = 0; i < pointCount - 1; i++) {
            m[i] = (curveYout[i + 1] - curveYout[i]) / (curveX[i + 1] - curveX[i]);
        }

        // End tangents use the one adjacent slope instead of an average.
        x[0] = m[0];

        for (int i = 1; i <= (pointCount - 1); i++) {
            // The tangent at each point is the average of the adjacent secant slopes.
            x[i] = (m[i - 1] + m[i]) / 2;
        }

        // Replaces the average taken with the unused last entry of m, which is 0.
        x[pointCount - 1] = m[pointCount - 2];

        for (int i = 0; i < pointCount - 1; i++)
        {
            // If any mk (delta) is zero, then the tangents at the ends of the corresponding
            // segment (spanning points k and k + 1) are also set to zero.
            if (m[i] == 0)
            {
                x[i] = 0;
                x[i + 1] = 0;
            }
        }

        for (int i = 0; i < pointCount; i++)
        {
            // At the last index m is 0 by construction, which also keeps x[i + 1] in bounds.
            if (m[i] != 0)
            {
                //    alpha = tk / mk and beta = tk+1 / mk. If either of these is greater
                //    than 3, the curve might be carried beyond the set of data points, so
                //    tk is limited to 3 * mk.

                float alpha = x[i] / m[i];
                float beta = x[i + 1] / m[i];

                if (alpha > 3)
                {
                    x[i] = 3 * m[i];
                }

                else if (i < pointCount - 1)
                {
                    if (beta > 3)
                    {
                        x[i] = 3 * m[i];
                    }
                }
            }
        }

        sampledX[0] = curveX[0];
        sampledY[0] = curveYout[0];

        // At this point, each segment of the curve spanned by the knots can be individually interpolated
        //  using a cubic Hermitian basis function. The net effect is that neighboring segments merge
        //  naturally at each knot point.

        int sampleIndex = 1;

        // The 1% tolerance keeps float accumulation from dropping the sample at x = 1.0. With step
        // 0.02 this writes indices 1 to 50, so sampledX needs at least 51 slots.
        for (float xval = curveX[0] + quantizeY; xval <= curveX[pointCount - 1] + (quantizeY / 100);xval += quantizeY)
        {

            // The same tolerance keeps a sample that lands on a knot in the current segment at t =
            // 1, so rightPoint stays within the knots.
            while (xval > curveX[rightPoint] + (quantizeY / 100))
            {
                leftPoint = rightPoint;

                rightPoint = rightPoint + 1;
            }

            float deltaX = curveX[rightPoint] - curveX[leftPoint];

            // t runs from 0 to 1 across the segment from leftPoint to rightPoint.
            double t = (xval - curveX[leftPoint]) / deltaX;

            sampledX[sampleIndex] = xval;
            // Tangents are scaled by deltaX because the basis is defined on the unit interval. The
            // default control y values yield y = x.
            sampledY[sampleIndex] = hermiteBasis00 (t) * curveYout[leftPoint] + hermiteBasis10 (t) * (x[leftPoint] * deltaX) + hermiteBasis01 (t) * curveYout[rightPoint] + hermiteBasis11 (t) * (deltaX * x[rightPoint]);
            sampleIndex++;
        }

        // The last slot is forced to the exact end knot, replacing any accumulated float error.
        sampledX[sampledX.length-1] = curveX[pointCount - 1];
        sampledY[sampledY.length-1] = curveYout[pointCount - 1];
    }

    @Override
    public String getTypeName() {
        // Luminance uses BT.601 weights. Every channel is shifted by the same amount (new minus
        // old luminance), so brightness changes while the differences between channels stay the
        // same.
        return "highp float luminance = dot (input_color.rgb, vec3(0.299, 0.587, 0.114) );" +
                "highp float texture_x = 0.5 * highlightShadowInverseN + (1.0 - highlightShadowInverseN) * luminance;" +
                "highp float luminance_new =  texture2D (highlightShadowCurveLUT_texture, vec2(texture_x, 0.5)  ).r;" +
                "highp vec3 newrgb = input_color.rgb + vec3(luminance_new - luminance);" +
                "return vec4 (newrgb, input_color.a);";
    }

    @Override
    public String getLabel() {
        // These uniform names must match the lookups in applyIndex and the names used in
        // getTypeName.
        return  "uniform sampler2D highlightShadowCurveLUT_texture;" +
                "uniform highp float highlightShadowInverseN;";
    }

    @Override
    public void loadRows(final List<String> labelNames, final List<List<String>> labelValues) {
        for (Parameter filterControl : this.filterControls) {
            labelNames.add(filterControl.getName());
            labelValues.add(Arrays.asList(String.valueOf(filterControl.getValue())));
        }
    }

    @Override
    public void loadValues(Map<String, Parameter> map) {
        for (Parameter filterControl : this.filterControls) {
            map.put(filterControl.getName(), filterControl);
        }
    }

    @Override
    public void applyIndex(int programId) {
        // A location is -1 when the program lacks the uniform, and GL ignores glUniform calls at
        // -1.
        this.curveLutUniformLocation = GLES20.glGetUniformLocation(programId, "highlightShadowCurveLUT_texture");
        this.inverseNUniformLocation = GLES20.glGetUniformLocation(programId, "highlightShadowInverseN");
    }

    @Override
    public void bindTextures() {
        // The LUT goes on texture unit 2, and the sampler is set to 2 to match. onFinish unbinds
        // the same unit. GL_TEXTURE2 stays active afterwards.
        GLES20.glUniform1i(this.curveLutUniformLocation, 2);
        GLES20.glActiveTexture (GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTextureId);
    }

    @Override
    public void onFinish() {
        GLES20.glActiveTexture (GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void refresh() {
        // Forces the next process call to rebuild the curve and upload a new LUT texture.
        this.lastShadowsValue = -99f;
        this.lastHighlightsValue = -99f;
        this.lutTextureId = -1;
    }
}
