/*
 * Adds to RequestListener a callback that receives a loaded Tag2DTrackerSet.
 */
package app.common;

import app.tag2d.Tag2DTrackerSet;

public interface ResourceRequestListener<R> extends RequestListener<R> {
    void onResource(Tag2DTrackerSet resource);
}
