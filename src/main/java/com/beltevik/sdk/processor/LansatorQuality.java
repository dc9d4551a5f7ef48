/*
 * Output quality levels, each with a target pixel height. QUALITY_UNCHANGED uses
 * Integer.MAX_VALUE, and toString prints forms such as QUALITY_FULL_HD (1080).
 */
package com.beltevik.sdk.processor;

public enum LansatorQuality {
    QUALITY_SD(480),
    QUALITY_STANDARD_HD(720),
    QUALITY_FULL_HD(1080),
    QUALITY_QUAD_HD(1440),
    QUALITY_4K(2448),
    QUALITY_UNCHANGED(Integer.MAX_VALUE);

    public int pixelHeight;

    LansatorQuality(int pixels) {
        this.pixelHeight = pixels;
    }

    @Override
    public String toString() {
        return this.name() + " (" + this.pixelHeight + ")";
    }
}
