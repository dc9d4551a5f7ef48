package com.beltevik.sdk.ar;

import android.annotation.TargetApi;
import android.util.Size;

import java.nio.ByteBuffer;

import proguard.KeepNative;

/**
 * Represents a segmented silhouette: a mask together with the bounding box
 * that encompasses the area occupied by it.
 */
@KeepNative
@TargetApi(21)
public class Silhouette {

    /**
     * Layout is left, top, width, height. Index 2 and 3 are sizes, not right and bottom edges.
     */
    public float[] boundingBox = new float[]{0,0,0,0};
    public int maskWidth;
    public int maskHeight;
    public int orientation;
    /**
     * The constructor stores this buffer reference as given. maskWidth and maskHeight describe its
     * dimensions.
     */
    public ByteBuffer mask;

    /**
     * @param mask bytes
     * @param maskWidth mask width in pixels
     * @param maskHeight mask height in pixels.
     */
    public Silhouette(ByteBuffer mask, int maskWidth, int maskHeight,
                      float boxLeft, float boxTop, float boxWidth, float boxHeight, int origOrientation) {
        this.mask = mask;
        this.maskWidth = maskWidth;
        this.maskHeight = maskHeight;
        this.orientation = origOrientation;
        this.boundingBox[0] = boxLeft;
        this.boundingBox[1] = boxTop;
        this.boundingBox[2] = boxWidth;
        this.boundingBox[3] = boxHeight;
    }

    public float boxLeft() {
        return boundingBox[0];
    }

    public float boxTop() {
        return boundingBox[1];
    }

    public float boxWidth() {
        return boundingBox[2];
    }

    public float boxHeight() { return boundingBox[3]; }

    public ByteBuffer getMask() {
        return mask;
    }

    /**
     * A new Size is built on each call. android.util.Size needs API 21, which matches the
     * TargetApi annotation.
     */
    public Size getMaskSize() {
        return new Size(maskWidth, maskHeight);
    }

    /**
     * Provides the original orientation passed in when this silhouette was created.
     */
    public int getOriginalOrientation() { return orientation; }
}
