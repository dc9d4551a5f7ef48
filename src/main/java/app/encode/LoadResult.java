package app.encode;

import app.tag2d.Tag2DTrackerSet;

/**
 * Pairs a loader task with its tag data.
 */
public class LoadResult {

    /**
     * The loader task
     */
    public LoaderTask source;

    /**
     * Result tag info
     */
    public Tag2DTrackerSet tagInfo;

    /**
     * Stores both references as given, with no null check.
     */
    public LoadResult(LoaderTask source, Tag2DTrackerSet tagInfo) {
        this.source = source;
        this.tagInfo = tagInfo;
    }
}
