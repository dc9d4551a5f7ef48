/*
 * Serializable location that holds coordinates, altitude, a timestamp and several text fields
 * describing the place.
 */
package app.model2;

import app.util2.StringUtil;

import java.io.Serializable;

public class LocationInfo implements Serializable {
    /**
     * A fixed ID; changing it makes previously serialized objects fail to deserialize with
     * InvalidClassException.
     */
    public static final long serialVersionUID = 1L;

    public double latitude;
    public double longitude;
    public double altitude;
    public long timestamp;
    public String address;
    public String title;
    public String subtitle;
    public String placeName;
    public String countryCode;

    public LocationInfo() {
    }

    /**
     * Sets the coordinates, altitude, placeName and timestamp; address, title, subtitle and
     * countryCode stay null.
     */
    public LocationInfo(double latitude, double longitude, double altitude, double accuracy, String placeName, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.placeName = placeName;
        this.timestamp = timestamp;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Prints only latitude and longitude and leaves every other field out.
     */
    @Override
    public String toString() {
        final StringBuilder sb = StringUtil.newBuilder("LocationInfo{latitude=");
        sb.append(latitude);
        sb.append(", longitude=").append(longitude);
        sb.append('}');
        return sb.toString();
    }
}
