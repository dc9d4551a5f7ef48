package com.beltevik.lansator.location;

import android.os.Bundle;

import com.beltevik.lansator.data.LocationInfo;

/**
 * Interface for location services callbacks
 */
public interface LocationListener {
    /**
     * Location has been found and is ready for use (saving, feed query param, etc)
     *
     * @param locationInfo - location info
     * @param provider - provider of the updated location
     */
    void onLocationChanged(final LocationInfo locationInfo, final String provider);

    /**
     * Provider availability status changed.
     *
     * @param provider - provider of the updated location
     * @param status - new status. Ex. out of service
     * @param extras
     */
    void onStatusChanged(String provider, int status, Bundle extras);
}
