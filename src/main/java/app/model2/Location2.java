/*
 * Serializable place with coordinates and a name. Gson maps the JSON keys a, o and r onto
 * latitude, longitude and name.
 */
package app.model2;

import app.util2.StringUtil;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Location2 implements Serializable {

    @SerializedName("a")
    public double latitude;
    @SerializedName("o")
    public double longitude;
    @SerializedName("r")
    public String name;

    @Override
    public String toString() {
        // Labels the coordinates lat and lon rather than using the field names.
        final StringBuilder sb = StringUtil.newBuilder("Location{lat=");
        sb.append(latitude);
        sb.append(", lon=").append(longitude);
        sb.append(", name='").append(name).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
