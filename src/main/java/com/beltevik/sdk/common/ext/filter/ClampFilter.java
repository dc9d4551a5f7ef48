/*
 * Clamp parameter that carries lower and upper bounds, three values each, for ClampFilterImpl. Its
 * scalar range is collapsed to zero, so the settings live in the bounds arrays.
 */
package com.beltevik.sdk.common.ext.filter;

import app.render.param.Parameter;
import app.filter.node.FilterNode;

import com.beltevik.sdk.common.ext.filter.impl.ClampFilterImpl;

public class ClampFilter extends Parameter {
    public float[] lowerBounds = new float[]{0, 0, 0};
    public float[] upperBounds = new float[]{1, 1, 1};

    public ClampFilter() {
        super("CLAMP");
    }

    /**
     * Default, minimum and maximum are all 0, which leaves the scalar value no room to move.
     */
    @Override
    public float getDefaultValue() {
        return 0;
    }

    @Override
    public float getMaxValue() {
        return 0;
    }

    @Override
    public float getMinValue() {
        return 0;
    }

    @Override
    public Class<? extends FilterNode> getEffectClass() {
        return ClampFilterImpl.class;
    }

    /**
     * Returns a copy, so writing into the result leaves this filter's bounds unchanged.
     */
    public float[] getUpperBounds() {
        return upperBounds.clone();
    }

    public float[] getLowerBounds() {
        return lowerBounds.clone();
    }
}
