/*
 * Callback with two entry points: one for a selected place search fragment and one for a
 * Foursquare compact venue.
 */
package app.share;

import app.location.providers.VenueSearchFragment;

import fi.foyt.foursquare.api.entities.CompactVenue;

public interface VenueListener {
    void onPlaceSelected(VenueSearchFragment venue);

    void onVenueSelected(CompactVenue venue);
}
