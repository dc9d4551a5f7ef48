/*
 * Gesture event that carries a drag's displacement on each axis, dx and dy, along with the
 * inherited timestamp and pointer index.
 */
package app.telemetry.gesture;

public class DragEvent extends GestureEvent {
    public float dx;
    public float dy;

    public DragEvent(int timestamp, int pointerIndex, float dx, float dy) {
        this.timestamp = timestamp;
        this.pointerIndex = pointerIndex;
        this.dx = dx;
        this.dy = dy;
    }
}
