/*
 * Runnable posted by ExecutorVideoSavedListener that hands the saved file to the owner's current
 * delegate on the executor's thread.
 */
package com.beltevik.sdk.camerax.internal.plugins.video;

import java.io.File;

public final class VideoSavedNotifier implements Runnable {

    @SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
    public final ExecutorVideoSavedListener owner;
    @SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
    public final File file;

    public VideoSavedNotifier(final ExecutorVideoSavedListener owner, final File file) {
        this.owner = owner;
        this.file = file;
    }

    @Override
    public final void run() {
        // The delegate is fetched at run time.
        owner.getDelegate().onVideoSaved(file);
    }
}
