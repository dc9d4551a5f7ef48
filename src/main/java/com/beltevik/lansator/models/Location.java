/*
 * Serializable place with coordinates and a name, each field annotated with a short c_2 key.
 */
package com.beltevik.lansator.models;

import c.e.c.a.c_2;

import java.io.Serializable;

public class Location implements Serializable {
    @c_2("a")
    public double latitude;

    @c_2("o")
    public double longitude;

    @c_2("r")
    public String placeName;

    /**
     * Shows the coordinates and place name.
     */
    @Override
    public String toString() {
        return "Location{" +
                "lat=" + latitude +
                ", lon=" + longitude +
                ", name='" + placeName + '\'' +
                '}';
    }
}
