/*
 * Background task that looks up venues near the coordinate string given at construction, sorts
 * them with LocationUtils, and reports the list to a CompactVenuesListener on the main thread.
 */
package com.beltevik.lansator.location;

import android.os.AsyncTask;

import com.beltevik.lansator.util.LocationUtils;

import fi.foyt.foursquare.api.entities.CompactVenue;

import java.util.Arrays;
import java.util.List;

public class GetClosestVenuesTask extends AsyncTask<Void, Void, List<CompactVenue>> {

    private CompactVenuesListener compactVenuesListener;

    private String ll;

    public GetClosestVenuesTask(String ll) {
        this.ll = ll;
    }

    @Override
    protected List<CompactVenue> doInBackground(Void... params) {
        List<CompactVenue> venues = null;

        try {
            CompactVenue[] compactVenues = LocationUtils.searchVenues(ll, null);
            if (compactVenues != null) {
                // Sorting is skipped for zero or one venue; an empty array still yields an empty
                // list, which reaches onVenues rather than onNothingFound.
                if (compactVenues.length > 1) {
                    compactVenues = LocationUtils.bubbleSort(compactVenues);
                }
                venues = Arrays.asList(compactVenues);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return venues;
    }

    @Override
    protected void onPostExecute(List<CompactVenue> venues) {
        if (compactVenuesListener != null) {
            // A null list, from no search result or any exception during the search or sort, is
            // reported as nothing found; if no listener was set before completion, the result is
            // dropped.
            if (venues != null) {
                compactVenuesListener.onVenues(venues);
            }
            else {
                compactVenuesListener.onNothingFound();
            }
        }
    }

    public void setCompactVenuesListener(CompactVenuesListener compactVenuesListener) {
        this.compactVenuesListener = compactVenuesListener;
    }
}
