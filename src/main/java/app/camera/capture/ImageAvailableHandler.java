package app.camera.capture;

import android.media.Image;
import android.media.ImageReader;

import app.camera2.SettingsCallback;

/**
 * Callback for when a new image is available
 */
public class ImageAvailableHandler implements ImageReader.OnImageAvailableListener {

  public final CaptureController controller;

  public ImageAvailableHandler(CaptureController controller) {
    this.controller = controller;
  }

  /**
   * During a countdown, busy clears once pendingFrames reaches zero or below. Otherwise a single
   * image ends the capture. busy is updated even when acquireNextImage returns null.
   */
  @Override
  public void onImageAvailable(ImageReader imgReader) {
    // The frame is closed when the block exits, returning its buffer to the reader
    try (Image frame = imgReader.acquireNextImage()) {

      if (this.controller.countingDown) {
        this.controller.pendingFrames--;
        if (this.controller.pendingFrames <= 0) {
          this.controller.busy = false;
        }
      }
      else {
        this.controller.busy = false;
      }
      if (frame != null) {
        SettingsCallback sink = this.controller.sink;
      }
    }

  }

}
