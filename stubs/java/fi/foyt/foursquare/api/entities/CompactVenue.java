package fi.foyt.foursquare.api.entities;

/**
 * Stand-in for foursquare-api's CompactVenue (the Foursquare client can't be had): a place with a
 * name and a location.
 */
public class CompactVenue {
    public String id;
    public String name;
    public Location location;

    public CompactVenue(String id, String name, Location location) {
        this.id = id;
        this.name = name;
        this.location = location;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }
}
