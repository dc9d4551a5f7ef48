/*
 * Forwards each GL frame to the plugin's recorder and returns the inverse of its processFrame
 * result to the frame pipeline.
 */
package com.beltevik.sdk.camerax.internal.plugins.lansator;

import app.lansator.core.FrameData;
import app.lansator.core.ar.FrameListener;
import app.gl.GlCommandThread;

public final class LansatorFrameFilter implements FrameListener {

    @SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
    public final LansatorCapturePlugin plugin;

    public LansatorFrameFilter(LansatorCapturePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final boolean onFrameAvailable(GlCommandThread glCommandThread, FrameData frameData,
                                          long frameTimestamp) {
        // A true result from processFrame becomes false here; the GL thread argument is not used.
        return !this.plugin.recorder.processFrame(frameData, frameTimestamp);
    }
}
