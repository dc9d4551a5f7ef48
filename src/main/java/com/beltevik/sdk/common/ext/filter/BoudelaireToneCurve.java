/*
 * Tone curve parameter rendered by BoudelaireToneCurveImpl; because it is a ClampedParameter,
 * adding it to EditFilterCollection removes any other tone curve already present.
 */
package com.beltevik.sdk.common.ext.filter;

import app.render.param.ClampedParameter;
import app.filter.node.FilterNode;

import com.beltevik.sdk.common.ext.filter.impl.BoudelaireToneCurveImpl;

public class BoudelaireToneCurve extends ClampedParameter {

    public BoudelaireToneCurve() {
        super("Boudelaire");
    }

    @Override
    public Class<? extends FilterNode> getEffectClass() {
        return BoudelaireToneCurveImpl.class;
    }
}
