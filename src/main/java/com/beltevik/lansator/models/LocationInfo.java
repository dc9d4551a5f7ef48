package com.beltevik.lansator.models;

import java.io.Serializable;

public class LocationInfo implements Serializable {

    /**
     * Unique serial version UID.
     */
    public static final long serialVersionUID = 1L;

    /**
     * The name.
     */
    public String name;

    /**
     * The latitude.
     */
    public double latitude;

    /**
     * The longitude.
     */
    public double longitude;

    /**
     * The altitude.
     */
    public double altitude;

    /**
     * The label.
     */
    public String label;

    /**
     * The timestamp.
     */
    public long timestamp;

    /**
     * Never set by the constructors, only by direct assignment, and left out of toString.
     */
    public String address;

    /**
     * The street.
     */
    public String street;

    /**
     * The country.
     */
    public String country;

    /**
     * Default constructor.
     */
    public LocationInfo() {
    }

    /**
     * Constructor taking the coordinates, a label and a timestamp; the third value is not stored.
     */
    public LocationInfo(double latitude, double longitude, double accuracy, double altitude, String label, long timestamp) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.label = label;
        this.timestamp = timestamp;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "LocationInfo{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
