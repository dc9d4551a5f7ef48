/*
 * Mutable width and height stored as public doubles with no validation.
 */
package com.beltevik.lansator;

public class CGSize {


    public double width;
    public double height;


    public CGSize(double width, double height) {
        this.width = width;
        this.height = height;
    }

}
