/*
 * Camera2 frame provider that wires a camera control, the GL thread and a recorder together. It
 * starts the inherited GL thread and builds LansatorCameraControl with the inherited device and
 * motion managers. It registers itself as the frame processor and glThread as the listener. It
 * installs a frame listener that lets the recorder decide rendering when recording is enabled.
 * Finally it configures the recorder from the control's capture config.
 */
package com.beltevik.sdk.camera;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;

import app.camera.capture.BaseMotionImageProvider;
import app.camera.preview.listener.PreviewCallback;
import app.lansator.core.FrameData;
import app.lansator.core.ar.FrameListener;
import app.gl.GlCommandThread;
import app.media2.OrientationUtils;

import com.beltevik.sdk.camera.impl.LansatorCameraControl;
import com.beltevik.sdk.camera.recorder.LansatorRecorder;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LansatorCameraProcessor extends BaseMotionImageProvider {
  public PreviewCallback listener;
  public LansatorRecorder recorder;
  public LansatorCameraControl cameraControl;

  public LansatorCameraProcessor(CameraCharacteristics cameraCharacteristics,
                              CaptureRequest.Builder builder) {
    glThread.start();

    // The Integer result is unboxed to int, so a missing SENSOR_ORIENTATION value throws
    // NullPointerException.
    int characteristic = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    OrientationUtils.getRotationForAngle(characteristic);

    cameraControl = new LansatorCameraControl(cameraCharacteristics, builder, deviceManager,
        motionManager);

    cameraControl.setFrameProcessor(this);
    cameraControl.setListener(glThread);

    // Frames are delivered without waiting for a capture result.
    cameraControl.setWithoutCaptureResult(true);

    // Returns true, meaning render, whenever recording is off, and otherwise returns the
    // recorder's own answer for this frame.
    setListener(new FrameListener() {
      @Override
      public boolean onFrameAvailable(GlCommandThread glPasser, FrameData frameData,
                                      long timestamp) {
        boolean shouldRender;
        // The recorder field is read at frame time, and it is assigned later in this constructor.
        if (recorder.isEnabled()) {
          shouldRender = recorder.onFrameAvailable(glPasser, frameData, timestamp);
        } else {
          shouldRender = true;
        }

        return shouldRender;
      }
    });

    recorder = new LansatorRecorder();
    // The recorder's options come from the camera control, so cameraControl must exist before this
    // call.
    recorder.setOptions(cameraControl.createCaptureConfig());

    // glThread will wait on the recorder before swapping buffers
    glThread.inFlightCounter = recorder;
  }
}
