/*
 * Saturation parameter for SkinTonePreservingSaturationFilterImpl, ranging from 0 to 1 with a
 * default of 0. Unlike SaturationFilter, it extends Parameter directly instead of ParameterBase.
 */
package com.beltevik.sdk.common.ext.filter;

import app.render.param.Parameter;
import app.filter.node.FilterNode;

import com.beltevik.sdk.common.ext.filter.impl.SkinTonePreservingSaturationFilterImpl;

public class SkinTonePreservingSaturationFilter extends Parameter {
    public SkinTonePreservingSaturationFilter() {
        // Its name differs from SaturationFilter's, so both can sit in EditFilterCollection at
        // once.
        super("SkinToneSaturation");
    }

    @Override
    public float getDefaultValue() {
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
        return SkinTonePreservingSaturationFilterImpl.class;
    }
}
