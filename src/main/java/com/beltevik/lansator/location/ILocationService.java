package com.beltevik.lansator.location;

import android.content.Context;

/**
 *
 * Interface for location services (Network, GPS,...)
 *
 */
public interface ILocationService {

    /**
     * Set a location listener
     *
     * @param listener
     */
    void setLocationListener(LocationListener listener);

    /**
     * Start searching for user location
     *
     * @return success or failure
     */
    boolean start(Context context);

    /**
     * Stop looking for user location
     *
     * @return success or failure
     */
    boolean stop();
}
