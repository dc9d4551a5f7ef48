/*
 * Receives venue search results and applies the first venue to the panel as its location, when the
 * list is non-empty and that entry is not null.
 */
package app.share2;

import fi.foyt.foursquare.api.entities.CompactVenue;

import java.util.List;

public class VenueSearchCallback implements app.share.VenueCallback {
	public final SharePanel panel;

	public VenueSearchCallback(SharePanel panel) {
		this.panel = panel;
	}

	public void onVenuesLoaded(List<CompactVenue> items) {
		if (items.size() > 0) {
			CompactVenue venue = items.get(0);
			if (venue != null) {
				panel.setVenue(venue);
			}
		}
	}

	public void onDismiss() {
	}
}
