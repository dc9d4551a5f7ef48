package com.beltevik.lansator.events;

import java.io.Serializable;

/**
 *
 * The event object sent to enqueue a share to Facebook of an existing Lansator.
 *
 */

public class ShareToFacebookEvent implements Serializable {
    /**
     * Set only by the constructor. There are no setters, so the event stays fixed once it is
     * enqueued.
     */
    private String lansatorId;
    private String description;

    public ShareToFacebookEvent(String lansatorId, String description) {
        this.lansatorId = lansatorId;
        this.description = description;
    }

    public String getLansatorId() {
        return lansatorId;
    }

    public String getDescription() {
        return description;
    }

}
