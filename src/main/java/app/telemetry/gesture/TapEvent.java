/*
 * Tap gesture that carries only a timestamp and a pointer index. Sessions drop a tap whose
 * timestamp repeats the previous one.
 */
package app.telemetry.gesture;

public class TapEvent extends GestureEvent {
    public TapEvent(int timestamp, int pointerIndex) {
        this.timestamp = timestamp;
        this.pointerIndex = pointerIndex;
    }
}
