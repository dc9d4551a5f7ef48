package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Play services' PlacePicker (withdrawn; the place service can't be had). Building the
 * picker reports the service as not available, so callers take their manual venue search.
 */
public class PlacePicker {
    public static class IntentBuilder {
        public LatLngBounds bounds;

        public IntentBuilder setLatLngBounds(LatLngBounds bounds) {
            this.bounds = bounds;
            return this;
        }

        public Intent build(Activity activity) throws GooglePlayServicesNotAvailableException {
            throw new GooglePlayServicesNotAvailableException(1);
        }
    }
}
