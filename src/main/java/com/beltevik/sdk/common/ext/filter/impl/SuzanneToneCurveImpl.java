package com.beltevik.sdk.common.ext.filter.impl;

/**
 * A ToneCurveFilterImpl implementation that uses the
 * ToneCurveTextureDataYellowRed tone curve data.
 */
public class SuzanneToneCurveImpl extends ToneCurveFilterImpl {

    /**
     * Uses ToneCurveTextureDataYellowRed, the same data as HorensteinToneCurveImpl.
     */
    public SuzanneToneCurveImpl() {
        super(new ToneCurveTextureDataYellowRed());
    }

}
