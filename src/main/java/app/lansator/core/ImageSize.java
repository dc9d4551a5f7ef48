/*
 * Mutable pair of integer width and height, built from two ints or from an android.util.Size;
 * toString prints it as Size{1280x720} for 1280 by 720.
 */
package app.lansator.core;

import android.util.Size;

import app.util2.StringUtil;

public class ImageSize {
    public int width, height;
    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
    public ImageSize(Size size) {
        width = size.getWidth();
        height = size.getHeight();
    }
    @Override
    public String toString() {
        return StringUtil.newBuilder("Size{")
                .append(width).append("x").append(height)
                .append('}').toString();
    }
}
