/*
 * Trim parameter whose range follows the public trimStart and trimEnd fields rather than fixed
 * numbers. It is Configurable and has no effect node.
 */
package com.beltevik.sdk.common.ext.filter;

import app.render.param.ParameterBase;
import app.render.param.Configurable;
import app.filter.node.FilterNode;

/**
 * Used to control the trim range
 */
public class TrimControl extends ParameterBase implements Configurable {
    public float trimStart;
    public float trimEnd;

    public TrimControl() {
        super("TRIM");
    }

    @Override
    public float getDefaultValue() {
        return 0;
    }

    /**
     * The maximum and minimum are read from the fields at each call, so changing the fields moves
     * the range.
     */
    @Override
    public float getMaxValue() {
        return trimEnd;
    }

    @Override
    public float getMinValue() {
        return trimStart;
    }

    @Override
    public Class<? extends FilterNode> getEffectClass() {
        // Returns null, so no FilterNode class is tied to this control.
        return null;
    }
}
