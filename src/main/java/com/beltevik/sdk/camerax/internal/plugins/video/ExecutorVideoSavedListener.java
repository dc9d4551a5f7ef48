/*
 * Wraps an OnVideoSavedListener so its callbacks run on a supplied Executor: each callback builds
 * a Runnable that reads the delegate back through getDelegate and posts it.
 */
package com.beltevik.sdk.camerax.internal.plugins.video;

import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/** Executes the supplied listener in the given {@code executor}. */
public final class ExecutorVideoSavedListener implements VideoCapture.OnVideoSavedListener {

    public Executor executor;

    /**
     * Read at run time by the notifiers, so reassigning it changes which listener receives
     * already-posted callbacks.
     */
    public VideoCapture.OnVideoSavedListener delegate;

    public ExecutorVideoSavedListener(final VideoCapture capture, final Executor executor,
                                      final VideoCapture.OnVideoSavedListener delegate) {
        this.executor = executor;
        this.delegate = delegate;
    }

    public final VideoCapture.OnVideoSavedListener getDelegate() {
        return this.delegate;
    }

    @Override
    public void onError(final VideoCapture.VideoCaptureError useCaseError,
                        @Nullable final String message, @Nullable final Throwable cause) {
        try {
            // If the executor rejects the task, the error notification is logged and lost; the
            // caller receives no exception.
            executor.execute(
                new VideoErrorNotifier(this, useCaseError, message, cause)
            );
        } catch (RejectedExecutionException e) {
            Log.e("VideoCapture", "Unable to post to the supplied executor.");
        }
    }

    @Override
    public void onVideoSaved(final File file) {
        try {
            // The saved file is captured in the Runnable now and handed to the delegate when the
            // executor runs it.
            executor.execute(new VideoSavedNotifier(this, file));
        } catch (RejectedExecutionException e) {
            Log.e("VideoCapture", "Unable to post to the supplied executor.");
        }
    }
}
