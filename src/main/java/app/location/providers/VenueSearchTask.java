/*
 * Looks up venues for query, passing it as the first argument of findVenues with null as the
 * second, and sorts any result with more than one entry. On the main thread the result goes to
 * callback, which must be a VenueSearchCallback. A list goes to onVenuesLoaded; null goes to
 * onDismiss, which happens after an exception or when the lookup returns null.
 */
package app.location.providers;

import android.os.AsyncTask;

import app.util.AppUtils;
import app.share.VenueCallback;
import app.share2.VenueSearchCallback;

import fi.foyt.foursquare.api.entities.CompactVenue;

import java.util.Arrays;
import java.util.List;

public class VenueSearchTask extends AsyncTask<Void, Void, List<CompactVenue>> {
    public VenueCallback callback;
    public String query;

    public List<CompactVenue> doInBackground(Void... params) {
        try {
            CompactVenue[] venues = AppUtils.findVenues(query, null);
            if (venues != null) {
                if (venues.length > 1) {
                    AppUtils.sortVenues(venues);
                }
                return Arrays.asList(venues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(List<CompactVenue> result) {
        if (callback != null) {
            VenueSearchCallback searchCallback = (VenueSearchCallback) callback;
            if (result != null) {
                searchCallback.onVenuesLoaded(result);
            } else {
                searchCallback.onDismiss();
            }
        }
    }

    public VenueSearchTask(String query) {
        this.query = query;
    }
}
