/*
 * Runnable that calls VideoCapture.startRecording with the stored capture and listener when run,
 * letting the start be posted to another thread or executor.
 */
package com.beltevik.sdk.camerax.internal.plugins.video;

public final class VideoCaptureStarter implements Runnable {

    @SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
    public final VideoCapture capture;
    @SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
    public final VideoCapture.OnVideoSavedListener listener;

    public VideoCaptureStarter(final VideoCapture capture, final VideoCapture.OnVideoSavedListener listener) {
        this.capture = capture;
        this.listener = listener;
    }

    @Override
    public final void run() {
        VideoCapture.startRecording(capture, listener);
    }
}
