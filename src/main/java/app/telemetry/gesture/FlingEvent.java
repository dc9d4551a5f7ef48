/*
 * Gesture event that holds a scale factor and an x/y offset along with the inherited timestamp and
 * pointer index. GestureRecordingSession appends flings after all taps and drags.
 */
package app.telemetry.gesture;

public class FlingEvent extends GestureEvent {
    public float scale;
    public float offsetX;
    public float offsetY;

    public FlingEvent(int timestamp, int pointerIndex, float scale, float offsetX, float offsetY) {
        this.timestamp = timestamp;
        this.pointerIndex = pointerIndex;
        this.scale = scale;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
