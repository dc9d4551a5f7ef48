/*
 * Vignette parameter for VignetteFilterImpl. Its scalar value runs from 0 to 0.5, and it also
 * holds a center point, a three-value color and a softness set through public fields.
 */
package com.beltevik.sdk.common.ext.filter;

import app.render.param.ParameterBase;
import app.filter.node.FilterNode;

import com.beltevik.sdk.common.ext.filter.impl.VignetteFilterImpl;

public class VignetteFilter extends ParameterBase {
    /**
     * The center starts at 0.5, 0.5, the color at three zeros, and the softness at 0.
     */
    public float[] center = new float[]{0.5f, 0.5f};
    public float[] color = new float[]{0, 0, 0};
    public float softness = 0;

    public VignetteFilter() {
        super("VIGNETTE");
    }

    @Override
    public float getDefaultValue() {
        return 0;
    }

    @Override
    public float getMaxValue() {
        return 0.5f;
    }

    @Override
    public float getMinValue() {
        return 0;
    }

    @Override
    public Class<? extends FilterNode> getEffectClass() {
        return VignetteFilterImpl.class;
    }

    /**
     * Returns a copy of the array, so changing the result does not change the filter.
     */
    public float[] getCenter() {
        return center.clone();
    }

    public float[] getColor() {
        return color.clone();
    }

    public float getSoftness() {
        return softness;
    }
}
