package app.lansator.core.listener;

/**
 * A listener of the recorder; it is told of each frame the recording logic drops.
 */
public interface Marker {
    void onFrameDropped(long timestamp);

}
