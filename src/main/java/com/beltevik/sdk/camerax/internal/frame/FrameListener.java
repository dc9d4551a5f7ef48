/*
 * Callback that receives a LansatorCameraFrame through onFrame.
 */
package com.beltevik.sdk.camerax.internal.frame;

import com.beltevik.sdk.common.ext.LansatorCameraFrame;

public interface FrameListener {

    void onFrame(LansatorCameraFrame cameraFrame);
}
