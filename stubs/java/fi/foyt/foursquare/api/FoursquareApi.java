package fi.foyt.foursquare.api;

import fi.foyt.foursquare.api.entities.CompactVenue;
import fi.foyt.foursquare.api.entities.Location;

import java.util.Locale;

/**
 * Stand-in for the Foursquare place search (the service can't be had). It answers from the
 * position given: the one venue it knows is the spot itself, named by its coordinates, optionally
 * filtered by the query text.
 */
public class FoursquareApi {

    /**
     * @param ll "lat,lng"
     * @param query text the venue name must contain, or null
     */
    public CompactVenue[] venuesSearch(String ll, String query) {
        String[] parts = ll.split(",");
        double lat = Double.parseDouble(parts[0].trim());
        double lng = Double.parseDouble(parts[1].trim());
        String name = String.format(Locale.US, "%.4f, %.4f", lat, lng);
        if (query != null && !name.contains(query)) {
            return new CompactVenue[0];
        }
        return new CompactVenue[]{
                new CompactVenue(ll, name, new Location(name, null, null, lat, lng, 0))};
    }
}
