/*
 * Mutable pair of public float coordinates, set together by the constructor.
 */
package com.beltevik.lansator;

public class CGPoint {

    public float x = 0.0f;
    public float y = 0.0f;

    public CGPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
