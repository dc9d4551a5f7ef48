package app.camera.capture;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;

import app.camera2.SettingsCallback;
import app.lansator.core.ar.PipelineHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * State of a capture: outputs, pending frames and collected results.
 */
public final class CaptureController {

  /**
   * Uses CaptureTag's simple name, "CaptureTag", not this class's name.
   */
  public static final String TAG = CaptureTag.class.getSimpleName();

  /** Whether a capture is still waiting for its frames */
  public boolean busy;

  public Surface surface;

  public PipelineHost session;

  /** Capture results collected while collectResults is set */
  public LinkedBlockingQueue<CaptureResult> results = new LinkedBlockingQueue<>();

  /** Container for the outputs */
  public ImageReader imageReader;

  /** Output file, if there is one */
  public File outputFile = null;

  /** Whether additional results should be collected */
  public boolean collectResults = false;

  /** Whether pendingFrames is counted down before the capture ends */
  public boolean countingDown = false;

  /**
   * Stays -1 until a countdown sets it. Both the image and failure callbacks decrement it, and the
   * capture ends at zero or below.
   */
  public int pendingFrames = -1;

  public int frameCounter = 0;

  public int orientation;

  /** Maximum width for the image */
  public int maxWidth = 1920;

  /** Whether sizes should be filtered by aspect ratio */
  public boolean filterByAspect = true;

  public ImageReader.OnImageAvailableListener imageListener;
  public CameraCharacteristics characteristics;

  public SettingsCallback sink;

  public CaptureController() {
    // The capture callback instance is not kept
    new SessionCaptureCallback(this);
    // This listener and the failure callback both update busy and pendingFrames on this
    // controller.
    this.imageListener = new ImageAvailableHandler(this);
  }


  /**
   * Keeps only 4:3 sizes no wider than maxWidth; returns the input when none match.
   */
  public final List<Size> filterSizes(List<Size> sizes) {
    if (!this.filterByAspect) {
      return sizes;
    }

    // Filtering works on a copy, so the caller's list is never modified.
    List<Size> match = new ArrayList<>(sizes);

    Iterator iter = match.iterator();
    while (iter.hasNext()) {
      Size curr = (Size) iter.next();
      double ratio = ((double) curr.getWidth()) / curr.getHeight();
      // With maxWidth 1920: 1440x1080 and 1920x1440 are kept because their ratio is exactly 4/3.
      // 1920x1080 is dropped for its ratio, and 2048x1536 is dropped for its width.
      if (ratio != 4.0/3.0 || curr.getWidth() > this.maxWidth) {
        iter.remove();
      }
    }

    if (match.size() > 0) {
      sizes = match;
    }

    return sizes;
  }

}
