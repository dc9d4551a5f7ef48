/*
 * Runnable that, when run, asks VideoCapture.finishRecording to complete the recording for the
 * given listener and then may report the file to that same listener directly, calling it on
 * whatever thread runs this task.
 */
package com.beltevik.sdk.camerax.internal.plugins.video;

import java.io.File;

public final class VideoSaveNotifier implements Runnable {

    @SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
    public final VideoCapture capture;
    @SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
    public final VideoCapture.OnVideoSavedListener listener;
    @SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
    public final File file;

    public VideoSaveNotifier(final VideoCapture capture,
                             final VideoCapture.OnVideoSavedListener listener,
                             final File file) {
        this.capture = capture;
        this.listener = listener;
        this.file = file;
    }

    @Override
    public final void run() {
        // onVideoSaved is only reported when finishRecording returns false.
        if (!VideoCapture.finishRecording(capture, listener)) {
            // The file reported is the one fixed at construction.
            listener.onVideoSaved(file);
        }
    }
}
