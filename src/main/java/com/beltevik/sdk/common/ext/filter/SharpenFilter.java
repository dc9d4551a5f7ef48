/*
 * Sharpen parameter, registered under the name SHARPEN, on a 0 to 1 scale and rendered through
 * SharpenFilterImpl.
 */
package com.beltevik.sdk.common.ext.filter;

import app.render.param.ParameterBase;
import app.filter.node.FilterNode;

import com.beltevik.sdk.common.ext.filter.impl.SharpenFilterImpl;

public class SharpenFilter extends ParameterBase {
    public SharpenFilter() {
        super("SHARPEN");
    }

    @Override
    public float getDefaultValue() {
        // The default sits at the minimum of the range rather than at its midpoint.
        return 0;
    }

    @Override
    public float getMaxValue() {
        return 1;
    }

    @Override
    public float getMinValue() {
        return 0;
    }

    @Override
    public Class<? extends FilterNode> getEffectClass() {
        return SharpenFilterImpl.class;
    }
}
