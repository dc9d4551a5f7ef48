/*
 * Flush listener bound to one GestureRecordingSession. Each onFlushed call overwrites that
 * session's orientation with the reported value.
 */
package app.telemetry.gesture;

import app.request.tilt.TiltCounterPool;

public class SessionStateListener implements TiltCounterPool.FlushListener {
    public final GestureRecordingSession session;

    public SessionStateListener(GestureRecordingSession session) {
        this.session = session;
    }

    @Override
    public void onFlushed(int orientation) {
        this.session.orientation = orientation;
    }
}
