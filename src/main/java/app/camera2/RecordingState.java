/*
 * Tracks whether recording is on; setRecording and isRecording synchronize on the instance so
 * threads see the flag consistently.
 */
package app.camera2;

public class RecordingState {
    public boolean recording = false;
    public boolean enabled = true;
    public int width;
    public int height;

    public RecordingState(final Recorder recorder) {

    }

    public synchronized void setRecording(boolean recording) {
        this.recording = recording;
    }

    public synchronized boolean isRecording() {
        return recording;
    }
}
