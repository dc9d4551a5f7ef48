/*
 * Tone-curve filter variant that passes a new ToneCurveTextureData02 to ToneCurveFilterImpl's
 * constructor.
 */
package com.beltevik.sdk.common.ext.filter.impl;

public class BoudelaireToneCurveImpl extends ToneCurveFilterImpl {
    public BoudelaireToneCurveImpl() {
        super(new ToneCurveTextureData02());
    }
}
