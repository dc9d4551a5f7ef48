package com.beltevik.lansator.location;

/**
 * Receives the settings status code from checkLocationSettings, delivered after the check
 * completes.
 */
public interface ILocationSettingsCallback {
    /**
     * Called when location settings status is checked.
     * @param statusCode - {@link com.google.android.gms.common.api.Status#getStatusCode()}
     */
    void onResult(int statusCode);
}
