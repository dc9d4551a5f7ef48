package com.beltevik.lansator;

import android.view.View;

/*
 * Holds the state of one gallery entry: its directory, content path
 * and upload/processing flags.
 */
public class GalleryDataEntry {
    int counter = 0;
    public String directory ="";
    public String contentPath ="";
    public boolean isUploaded = false;
    /**
     * Holding a View also holds its Context, so an entry keeps that screen reachable.
     */
    View view = null;
    boolean dirtyFlag =false;
    // whether this gallery has finished processing
    public boolean isProcessed = false;
}
