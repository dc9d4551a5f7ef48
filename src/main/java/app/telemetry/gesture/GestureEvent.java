/*
 * Common base for tap, drag and fling events: an integer timestamp plus a pointer index.
 */
package app.telemetry.gesture;

public abstract class GestureEvent {
    public int timestamp;
    public int pointerIndex;
}
