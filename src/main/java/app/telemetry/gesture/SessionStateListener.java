package app.telemetry.gesture;

import app.request.tilt.FlushListener;

/**
 * Copies the orientation reported by a tilt counter flush into its session.
 */
public class SessionStateListener implements FlushListener {
    public final GestureRecordingSession session;

    public SessionStateListener(GestureRecordingSession session) {
        this.session = session;
    }

    @Override
    public void onFlushed(int orientation) {
        this.session.orientation = orientation;
    }
}
