/*
 * Declares read-only access to one finished capture's 3A and flash states, color correction gains
 * and transform, exposure time, sensitivity, sensor timestamp and a tag of any type.
 */
package com.beltevik.sdk.camerax.camera;

import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;

/** The values of one completed capture (Kotlin callers read them as properties). */
public interface TotalCaptureResult {
    CameraCaptureMetaData.AeState getAeState();
    CameraCaptureMetaData.AfMode getAfMode();
    CameraCaptureMetaData.AfState getAfState();
    CameraCaptureMetaData.AwbState getAwbState();
    RggbChannelVector getColorCorrectionGains();
    ColorSpaceTransform getCorrectionTransform();
    CameraCaptureMetaData.FlashState getFlashState();
    long getSensorExposureTime();
    int getSensorSensitivity();
    long getSensorTimestamp();
    Object getTag();
}
