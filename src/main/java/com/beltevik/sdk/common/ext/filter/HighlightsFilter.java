/*
 * Highlights parameter, registered under the name HIGHLIGHTS, on a 0 to 1 scale. It shares
 * HighlightShadowFilterImpl with ShadowsFilter.
 */
package com.beltevik.sdk.common.ext.filter;

import app.render.param.ParameterBase;
import app.filter.node.FilterNode;

import com.beltevik.sdk.common.ext.filter.impl.HighlightShadowFilterImpl;

public class HighlightsFilter extends ParameterBase {
    public HighlightsFilter() {
        super("HIGHLIGHTS");
    }

    @Override
    public float getDefaultValue() {
        // The default of 0.5 is the midpoint of the 0 to 1 range.
        return 0.5f;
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
        return HighlightShadowFilterImpl.class;
    }
}
