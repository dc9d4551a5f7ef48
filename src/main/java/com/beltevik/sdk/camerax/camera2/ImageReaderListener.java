/*
 * Forwards each image-available callback to the producer together with the physical device id from
 * the output configuration, which tags the image with its source camera.
 */
package com.beltevik.sdk.camerax.camera2;

import android.media.ImageReader;

public final class ImageReaderListener implements ImageReader.OnImageAvailableListener {
    public final Camera2OutputConfig output;
    public final Camera2ImageProducer producer;

    public ImageReaderListener(Camera2OutputConfig output, Camera2ImageProducer producer) {
        this.output = output;
        this.producer = producer;
    }

    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        this.producer.processImage(imageReader, this.output.getPhysicalDeviceId());
    }
}
