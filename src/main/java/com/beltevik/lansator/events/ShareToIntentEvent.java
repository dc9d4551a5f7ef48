/*
 * Bundles a share service with a lansator id, description and thumbnail path. There are no
 * setters, so the values stay as they were given to the constructor.
 */
package com.beltevik.lansator.events;

import app.ui.items.ShareServiceItem;

import java.io.Serializable;

/**
 *
 * The event object sent to share an existing Lansator through a share service.
 *
 */

public class ShareToIntentEvent implements Serializable {
    private String lansatorId;
    private String description;
    private String pathToThumbnail;
    private ShareServiceItem shareService;

    /**
     * The service comes first and the thumbnail path last, so swapping any of the three string
     * arguments still compiles and silently mixes up the values.
     */
    public ShareToIntentEvent(ShareServiceItem shareService, String lansatorId, String description, String pathToThumbnail) {
        this.lansatorId = lansatorId;
        this.description = description;
        this.shareService = shareService;
        this.pathToThumbnail = pathToThumbnail;
    }

    public String getLansatorId() {
        return lansatorId;
    }

    public String getDescription() {
        return description;
    }

    public ShareServiceItem getShareService() {
        return shareService;
    }

    public String getPathToThumbnail() {
        return pathToThumbnail;
    }
}
