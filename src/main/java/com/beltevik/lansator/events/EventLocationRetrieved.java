package com.beltevik.lansator.events;

import app.model2.LocationInfo;

/**
 * An event triggered when location info is retrieved.
 * <p/>
 */
public class EventLocationRetrieved {

    /**
     * The location info retrieved
     */
    public LocationInfo locationInfo;

    /**
     * The source ID for the location
     */
    public String source;

    /**
     * Both values are stored as given. The public fields stay mutable after posting.
     */
    public EventLocationRetrieved(LocationInfo locationInfo, String source) {
        this.locationInfo = locationInfo;
        this.source = source;
    }
}
