/*
 * Collects tracked points into one Tag2DTracker per tag, keeping the order in which tags first
 * appear; addPoint finds the tracker whose tag equals the given one and creates it on first use.
 */
package app.tag2d;

import com.beltevik.sdk.viewer.tags.model.Tag2DTracker;
import app.render.tags.model.TagLabelMarker;
import app.render.tags.model.TagLabelStyle;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class Tag2DTrackerSet implements Serializable {

    public final Set<Tag2DTracker> trackers;

    public Tag2DTrackerSet() {
        trackers = new LinkedHashSet<>();
    }

    public void addPoint(TagLabelMarker tagProperties, int frameIndex, float x, float y) {
        System.nanoTime();
        Tag2DTracker tracker = null;
        for (Tag2DTracker track : trackers) {
            // Linear search; whether two tags share a tracker is decided by equals on the tag
            // objects.
            if (track.getLansator().equals(tagProperties)) {
                tracker = track;
                break;
            }
        }
        if (tracker == null) {
            // A new tracker can only be made for a TagLabelStyle; any other marker type throws
            // IllegalStateException before anything is added.
            if (tagProperties instanceof TagLabelStyle) {
                tracker = new Tag2DTracker((TagLabelStyle) tagProperties);
            } else {
                throw new IllegalStateException("Currently only Tag2D tags are supported");
            }
            trackers.add(tracker);
        }
        tracker.addPoint(frameIndex, x, y);
    }
}
