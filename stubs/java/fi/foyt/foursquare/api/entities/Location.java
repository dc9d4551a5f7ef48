package fi.foyt.foursquare.api.entities;

/**
 * Stand-in for foursquare-api's venue Location: coordinates, address and distance in metres.
 */
public class Location {
    public String address;
    public String city;
    public String country;
    public Double lat;
    public Double lng;
    public Integer distance;

    public Location(String address, String city, String country, Double lat, Double lng, Integer distance) {
        this.address = address;
        this.city = city;
        this.country = country;
        this.lat = lat;
        this.lng = lng;
        this.distance = distance;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public Integer getDistance() {
        return distance;
    }
}
