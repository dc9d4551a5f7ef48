/*
 * Collects the gesture events of one viewing session together with its screen size, location and
 * per-kind counters. Events arrive through addEvent, which drops negative timestamps and repeated
 * tap timestamps and updates the first, last and max timestamps. It keeps the list grouped as
 * taps, then drags, then flings. When tracking is enabled at construction, a SessionStateListener
 * is attached to the tilt counter for the session id, so a flush writes the orientation into this
 * session.
 */
package app.telemetry.gesture;


import app.request.tilt.TiltCounterPool;
import app.util.AppUtils;

import java.util.ArrayList;

public class GestureRecordingSession {
    /**
     * Ordered as taps in [0, tapCount), then drags in [tapCount, tapCount+dragCount), then flings.
     * The insert positions in addEvent depend on the counters matching the list.
     */
    public final ArrayList<GestureEvent> events = new ArrayList<>();
    public long startTime;
    public String sessionId;
    public double longitude;
    public double latitude;
    public int width;
    public int height;
    public float lastX = -1.0f;
    public int tapCount = 0;
    public int dragCount = 0;
    public int flingCount = 0;
    public int orientation = 0;
    public float lastTimestamp = -1.0f;
    /**
     * Exact int copy of the last accepted timestamp, used only for the duplicate-tap check.
     */
    private int lastTimestampExact = -1;
    public int firstTimestamp = -1;
    public boolean fullScreen = false;
    public int maxTimestamp = 0;
    public boolean hasLocation = false;
    public long endTime = 0;
    public long lastEventTime = 0;
    public boolean isShared = false;

    public GestureRecordingSession(boolean shared, String sessionId, long startTime, int width, int height, boolean fullscreen) {
        this.isShared = shared;
        this.fullScreen = fullscreen;
        this.startTime = startTime;
        this.sessionId = sessionId;
        this.width = width;
        this.height = height;
        this.tapCount = 0;
        this.dragCount = 0;
        this.flingCount = 0;
        this.maxTimestamp = 0;
        this.lastX = -1.0f;
        this.firstTimestamp = -1;
        this.orientation = 0;
        // Nothing is attached when tracking is off or no counter exists for sessionId, so
        // orientation then stays 0.
        if (GestureAnalytics.InstanceHolder.INSTANCE.isTrackingEnabled()) {
            TiltCounterPool.Counter counter = TiltCounterPool.InstanceHolder.INSTANCE.getCounter(sessionId);
            if (counter != null) {
                counter.onFlushListener = new SessionStateListener(this);
            }
        }
    }

    public final void addEvent(GestureEvent event) {
        if (event.timestamp < 0) return;
        // Compares against the previous accepted event of any kind. For example, a drag at 120
        // followed by a tap at 120 drops the tap, but a tap followed by a drag at 120 keeps both.
        boolean duplicateTap = event instanceof TapEvent && event.timestamp == this.lastTimestampExact;
        if (duplicateTap) return;

        this.lastTimestamp = event.timestamp;
        this.lastTimestampExact = event.timestamp;
        if (this.maxTimestamp < event.timestamp) {
            this.maxTimestamp = event.timestamp;
        }
        if (this.firstTimestamp < 0) {
            this.firstTimestamp = event.timestamp;
        }
        // The cap is checked after the timestamps are updated, so an event rejected here still
        // moves the first, last and max timestamps.
        if (this.events.size() >= 1000000) {
            AppUtils.warn("GestureRecordingSession", "Max amount of events reached, ignore event.");
            return;
        }
        if (event instanceof TapEvent) {
            // Inserting at index tapCount puts the tap after the existing taps and shifts drags
            // and flings right. With 2 taps and 1 drag, the new tap lands at index 2 and the drag
            // moves to 3.
            this.events.add(this.tapCount, event);
            this.tapCount++;
        } else if (event instanceof DragEvent) {
            this.events.add(this.tapCount + this.dragCount, event);
            this.dragCount++;
        } else if (event instanceof FlingEvent) {
            // An event of any other subclass matches no branch, so it is neither stored nor
            // counted, although its timestamps were already recorded.
            this.events.add(event);
            this.flingCount++;
        }
    }

    /**
     * Based on endTime, not on the list, so a session with events but no end time reports
     * false.
     */
    public boolean hasEvents() {
        return this.endTime > 0;
    }

    @Override
    public String toString() {
        return GestureRecordingSession.class.getName() + "@" + this.sessionId;
    }
}
