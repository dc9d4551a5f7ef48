package com.beltevik.sdk.common.ext.filter.impl;

/**
 * A ToneCurveFilterImpl implementation that uses the
 * ToneCurveTextureDataYellowRed tone curve data.
 */
public class HorensteinToneCurveImpl extends ToneCurveFilterImpl {

    /**
     * Uses ToneCurveTextureDataYellowRed, the same data as SuzanneToneCurveImpl.
     */
    public HorensteinToneCurveImpl() {
        super(new ToneCurveTextureDataYellowRed());
    }

}
