/*
 * Callback given a frame, its timestamp and a GL command thread.
 */
package app.lansator.core.ar;

import app.lansator.core.FrameData;
import app.gl.GlCommandThread;

public interface FrameListener {
    boolean onFrameAvailable(GlCommandThread thread, FrameData frame, long ts);
}
