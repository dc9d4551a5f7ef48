/*
 * Contract for taking one AR frame model with its timestamp.
 */
package app.lansator.core.ar;

import com.beltevik.sdk.ar.impl.ARAndroidFrameModel;

public interface FrameHandler {
    boolean handleFrame(ARAndroidFrameModel model, long ts);
}
