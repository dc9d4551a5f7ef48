/*
 * Runnable posted by ExecutorVideoSavedListener that delivers one captured error, message and
 * cause to the owner's current delegate on the executor's thread.
 */
package com.beltevik.sdk.camerax.internal.plugins.video;

public final class VideoErrorNotifier implements Runnable {

    @SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
    public final ExecutorVideoSavedListener owner;
    @SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
    public final VideoCapture.VideoCaptureError error;
    @SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
    public final String message;
    @SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
    public final Throwable cause;

    public VideoErrorNotifier(final ExecutorVideoSavedListener owner,
                              final VideoCapture.VideoCaptureError error,
                              final String message,
                              final Throwable cause) {
        this.owner = owner;
        this.error = error;
        this.message = message;
        this.cause = cause;
    }

    @Override
    public final void run() {
        // The delegate is looked up when run, not when constructed; message and cause may be null
        // and are passed through unchanged.
        owner.getDelegate().onError(error, message, cause);
    }
}
