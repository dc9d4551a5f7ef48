package app.share;

import fi.foyt.foursquare.api.entities.CompactVenue;

import java.util.List;

/**
 * Result of a background venue search: the venues found, or a dismissal when the search failed.
 */
public interface VenueCallback {
    void onVenuesLoaded(List<CompactVenue> items);

    void onDismiss();
}
