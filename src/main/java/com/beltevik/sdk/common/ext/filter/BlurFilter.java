/*
 * Blur strength parameter, registered under the name BLUR, whose value runs from 0 to 1 and which
 * the renderer applies through BlurFilterImpl.
 */
package com.beltevik.sdk.common.ext.filter;

import app.render.param.ParameterBase;
import app.filter.node.FilterNode;

import com.beltevik.sdk.common.ext.filter.impl.BlurFilterImpl;

public class BlurFilter extends ParameterBase {
    public BlurFilter() {
        super("BLUR");
    }

    @Override
    public float getDefaultValue() {
        // The default sits at the minimum of the range.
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
        return BlurFilterImpl.class;
    }
}
