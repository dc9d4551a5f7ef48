/*
 * Lists the supported target aspect ratios as width and height parts, and toString joins them with
 * "by", so ASPECT_16x9 prints 16by9.
 */
package com.beltevik.sdk.camera;

public enum LansatorTargetAspect {
    ASPECT_16x9(16, 9),
    ASPECT_4x3(4, 3),
    ASPECT_1x1(1, 1);

    public int widthRatio;
    public int heightRatio;

    LansatorTargetAspect(int widthRatio, int heightRatio) {
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
    }

    @Override
    public String toString() {
        return this.widthRatio + "by" + this.heightRatio;
    }
}
