/*
 * Bridges ImageReader's image-available callback to PictureCapture, whose static dispatchImage
 * processes the new image on the handler thread the listener was registered with.
 */
package com.beltevik.sdk.camerax.internal.plugins.picture;

import android.media.ImageReader;

public final class PictureImageListener implements ImageReader.OnImageAvailableListener {

    @SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
    public final PictureCapture capture;

    public PictureImageListener(final PictureCapture capture) {
        this.capture = capture;
    }

    @Override
    public final void onImageAvailable(final ImageReader imageReader) {
        PictureCapture.dispatchImage(capture, imageReader);
    }
}
