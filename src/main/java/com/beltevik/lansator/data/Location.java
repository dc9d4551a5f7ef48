package com.beltevik.lansator.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Contains information for a longitude and latitude
 * <p/>
 */
public class Location implements Serializable {

    /**
     * Latitude in degrees
     */
    @SerializedName(value = "a")
    public double lat;
    /**
     * Longitude in degrees
     */
    @SerializedName(value = "o")
    public double lon;

    /**
     * Resolved name
     */
    @SerializedName(value = "r")
    public String name;

    /**
     * Debug text only. A null name prints as 'null' inside the quotes, not as an empty string.
     */
    @Override
    public String toString() {
        return "Location{" +
                "lat=" + lat +
                ", lon=" + lon +
                ", name='" + name + '\'' +
                '}';
    }
}
