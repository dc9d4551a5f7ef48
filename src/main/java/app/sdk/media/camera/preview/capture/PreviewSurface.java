package app.sdk.media.camera.preview.capture;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.camera2.RecorderException;

import app.camera.capture.SizeAreaComparator;
import app.camera.capture.SurfaceCallbackProxy;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wraps one camera preview target: a raw Surface with a fixed size, a SurfaceView or a
 * TextureView. The view getters check the TextureView first, then the SurfaceView, then the stored
 * size.
 */
public class PreviewSurface {

  private static final String TAG = "SurfaceAdapter";

  /**
   * Created at field initialization, so it already exists when the SurfaceView constructor
   * registers it on the holder.
   */
  public final SurfaceHolder.Callback surfaceHolderCallback  = new SurfaceCallbackProxy(this);
  public          Surface              surface;
  /**
   * Extra outputs that addSurfaceTargets attaches to each capture request; the list starts empty,
   * so by default nothing is added.
   */
  public          List<Surface>        surfaces               = new ArrayList<>();
  public          SurfaceHolder.Callback surfaceCallback;
  public SurfaceView          surfaceView;
  public TextureView          textureView;
  /**
   * Boxed so that null means no requested size; configurePreview then falls back to the view's own
   * size.
   */
  public Integer height;
  public Integer width;
  /**
   * When true, chooseOptimalSize ignores the display and 1920x1080 caps.
   */
  public  boolean unrestricted = false;

  public PreviewSurface(Surface s, int width, int height) {
    this.surface = s;
    this.width = width;
    this.height = height;
  }

  /**
   * Width and height may be null, and configurePreview then uses the view's laid-out size.
   */
  public PreviewSurface(SurfaceView textureView, Integer width, Integer height) {

    if (textureView == null) {
      throw new IllegalArgumentException("View can not be null");
    }
    this.surfaceView = textureView;
    this.surfaceView.getHolder().addCallback(surfaceHolderCallback);

    this.width = width;
    this.height = height;
  }

  /**
   * Width and height stay null, so configurePreview always sizes from this view.
   */
  public PreviewSurface(TextureView textureView) {
    if (textureView == null) {
      throw new IllegalArgumentException("View can not be null");
    }
    this.textureView = textureView;
  }

  /**
   * Given {@code choices} of {@code Size}s supported by a camera, choose the smallest one that is
   * at least as large as the respective texture view size, and that is at most as large as the
   * respective max size, and whose aspect ratio matches with the specified value. If such size
   * doesn't exist, choose the largest one that is at most as large as the respective max size, and
   * whose aspect ratio matches with the specified value. Failing that, sizes with another aspect
   * ratio are used: the smallest one that is big enough, else the largest remaining one.
   *
   * @param display           the display e.g. phone or tablet
   * @param characteristics   camera chracterisics for the device
   * @param textureViewWidth  The width of the texture view relative to sensor coordinate
   * @param textureViewHeight The height of the texture view relative to sensor coordinate
   * @param choices           The list of sizes that the camera supports for the intended output class
   * @return The optimal {@code Size}
   * @throws Exception if {@code choices} is null or no size fits the limits
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public final Size chooseOptimalSize(Display display, CameraCharacteristics characteristics,
      int textureViewWidth, int textureViewHeight, Size[] choices) throws Exception {

    if (choices == null) {
      throw new RecorderException("Cannot pick size from null options");
    }

    // Camera sizes are in sensor orientation. With a 90° sensor on a phone at ROTATION_0, a
    // 1080x1920 view is matched as 1920x1080.
    boolean swappedDimensions = false;

    Point size = new Point();
    display.getRealSize(size);

    int rotation = display.getRotation();
    // Unboxed, so the characteristics must report SENSOR_ORIENTATION or this throws
    // NullPointerException.
    int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

    switch (rotation) {
      case Surface.ROTATION_0:
      case Surface.ROTATION_180:
        if (sensorOrientation == 90 || sensorOrientation == 270) {
          swappedDimensions = true;
        }
        break;
      case Surface.ROTATION_90:
      case Surface.ROTATION_270:
        if (sensorOrientation == 0 || sensorOrientation == 180) {
          swappedDimensions = true;
        }
        break;
      // An unknown rotation is only logged, and the dimensions are left unswapped.
      default:
        Log.e(TAG, "Display rotation is invalid: " + rotation);
    }

    int displayWidth;
    int displayHeight;
    int rotatedPreviewWidth;
    int rotatedPreviewHeight;

    displayWidth = size.x;
    displayHeight = size.y;

    if (swappedDimensions) {
      rotatedPreviewWidth = textureViewHeight;
      rotatedPreviewHeight = textureViewWidth;
      displayWidth = size.y;
      displayHeight = size.x;
    } else {
      rotatedPreviewWidth = textureViewWidth;
      rotatedPreviewHeight = textureViewHeight;
    }

    // Cap the preview size at the display size, and at 1920x1080 at most
    int maxPreviewWidth = Math.min(displayWidth, 1920);
    // For a 1080x2340 display in the swapped case, the limits are min(2340, 1920) x min(1080,
    // 1080) = 1920x1080.
    int maxPreviewHeight = Math.min(displayHeight, 1080);

    // Collect the supported resolutions with the same aspect ratio that are at least as big as the preview Surface
    double ratio = rotatedPreviewWidth * 1. / rotatedPreviewHeight;
    List<Size> bigEnough = new ArrayList<>();
    // Collect the supported resolutions that have the same aspect ratio but are smaller than the preview
    List<Size> sameRatioSmaller = new ArrayList<>();
    // Collect the supported resolutions that are bigger but don't have the same aspect ratio
    List<Size> biggerDiffRatio = new ArrayList<>();
    // Collect the supported resolutions that are smaller but don't have the same aspect ratio
    List<Size> smallerDiffRatio = new ArrayList<>();

    for (Size option : choices) {
      // Sizes over the cap are dropped entirely. If all of them are over, every list stays empty
      // and the method throws, as it also does for an empty array.
      if ((this.unrestricted || (option.getWidth() <= maxPreviewWidth && option.getHeight() <= maxPreviewHeight))) {
        double optionRatio = option.getWidth() * 1. / option.getHeight();
        if (option.getWidth() >= rotatedPreviewWidth && option.getHeight() >= rotatedPreviewHeight && optionRatio == ratio) {
          bigEnough.add(option);
        } else if (optionRatio == ratio) {
          sameRatioSmaller.add(option);
        } else if (option.getWidth() >= rotatedPreviewWidth && option.getHeight() >= rotatedPreviewHeight) {
          biggerDiffRatio.add(option);
        } else {
          smallerDiffRatio.add(option);
        }
      }
    }

    // Pick the same aspect ratio match which is smallest among those big enough
    if (bigEnough.size() > 0) {
      return Collections.min(bigEnough, new SizeAreaComparator());
    }
    // or in the absence of any, the same aspect ratio match which is the biggest
    else if (sameRatioSmaller.size() > 0) {
      return Collections.max(sameRatioSmaller, new SizeAreaComparator());
    }
    // if no same aspect ratio try the biggest which is nearest in size
    else if (biggerDiffRatio.size() > 0) {
      return Collections.min(biggerDiffRatio, new SizeAreaComparator());
    }
    // otherwise the biggest of the smaller sizes with another aspect ratio
    else if (smallerDiffRatio.size() > 0) {
      return Collections.max(smallerDiffRatio, new SizeAreaComparator());
    }
    // couldn't find any suitable preview size
    else {
      Log.e(TAG, "Couldn't find any suitable preview size");
      throw new Exception("Couldn't find any suitable preview size");
    }
  }

  /**
   * With the Surface constructor both views are null, so the stored size is returned. It is
   * unboxed, so it must not be null there.
   */
  public int getViewHeight() {
    if (textureView != null) {
      return textureView.getHeight();
    } else if (surfaceView != null) {
      return surfaceView.getHeight();
    } else {
      return height;
    }
  }

  public int getViewWidth() {
    if (textureView != null) {
      return textureView.getWidth();
    } else if (surfaceView != null) {
      return surfaceView.getWidth();
    } else {
      return width;
    }
  }

  /**
   * Sizes the preview view to the screen when an aspect ratio is given, picks the optimal preview
   * size for the camera, applies it to the surface and, for a {@link TextureView}, configures the
   * necessary {@link Matrix} transformation.
   *
   * @param context       context used to reach the window manager and the configuration
   * @param cameraManager manager used to read the camera characteristics
   * @param cameraId      id of the camera to configure for
   * @param aspectRatio   aspect ratio to size the view to, or null to keep the view size
   * @return true if the surface was resized to a different aspect ratio
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public boolean configurePreview(Context context, CameraManager cameraManager, String cameraId,
      Size aspectRatio) throws Exception {

    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    // Returns false without resizing anything.
    if (windowManager == null) {
      Log.w(TAG, "The WindowManager is null, not allowing us to set the preview size");
      return false;
    }
    Display display = windowManager.getDefaultDisplay();

    DisplayMetrics metrics = new DisplayMetrics();
    // Real metrics give the full display size, including areas covered by system bars.
    display.getRealMetrics(metrics);
    int screenWidth = metrics.widthPixels;
    int screenHeight = metrics.heightPixels;

    Size previewSize;

    // use the requested size if one was given, else the size of the view

    if (this.width != null && this.height != null) {

      previewSize = new Size(width, height);
    }

    else {

      int w;
      int h;
      // Reached only when width or height is null. The Surface constructor sets both, so one of
      // the views is expected to be present here.
      if (surfaceView != null) {
        w = surfaceView.getWidth();
        h = surfaceView.getHeight();
      } else {
        w = textureView.getWidth();
        h = textureView.getHeight();
      }

      previewSize = new Size(w, h);
    }

    if (aspectRatio != null) {
      ViewGroup.MarginLayoutParams surfaceParams = null;
      if (surfaceView != null) {
        // The cast throws ClassCastException if the view's layout params are not
        // MarginLayoutParams.
        surfaceParams = (ViewGroup.MarginLayoutParams) surfaceView.getLayoutParams();
      } else if (textureView != null) {
        surfaceParams = (ViewGroup.MarginLayoutParams) textureView.getLayoutParams();
      }

      if (surfaceParams != null) {

        // resize the view to fill the screen at the given aspect ratio
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
          // The aspect ratio is long side over short side. For a 16x9 ratio on a portrait screen
          // 1080 wide, the height is 16/9 * 1080 = 1920. In landscape with a height of 1080, the
          // width is 1920.
          surfaceParams.width = screenWidth;
          surfaceParams.height = (int) (1.0 * aspectRatio.getWidth() / aspectRatio.getHeight()
              * screenWidth);
        } else {
          surfaceParams.height = screenHeight;
          surfaceParams.width = (int) (1.0 * aspectRatio.getWidth() / aspectRatio.getHeight()
              * screenHeight);
        }

        if (surfaceView != null) {
          surfaceView.setLayoutParams(surfaceParams);
        } else if (textureView != null) {
          textureView.setLayoutParams(surfaceParams);
        }

        // set preview size to match view scaling
        previewSize = new Size(surfaceParams.width, surfaceParams.height);
      }
    }

    // specific parameters for requested camera
    CameraCharacteristics cameraCharacteristics;
    // On failure this returns false, but any layout change made above stays applied.
    try {
      cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
    } catch (Exception e) {
      AppUtils.logWarning(TAG, "cameraCharacteristics can not be retrieved(" + cameraId + "): " + e.getMessage());
      return false;
    }

    Size size = null;

    // These locals shadow the fields. Below, this.width and this.height still mean the requested
    // size.
    int width = previewSize.getWidth();
    int height = previewSize.getHeight();

    if (surfaceView != null) {
      StreamConfigurationMap map = cameraCharacteristics
          .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      // A SurfaceView is sized against SurfaceHolder outputs, and every other target against
      // SurfaceTexture outputs. A null result makes chooseOptimalSize throw.
      Size[] sizes = map.getOutputSizes(SurfaceHolder.class);
      size = chooseOptimalSize(display, cameraCharacteristics, width, height, sizes);
    } else if (textureView != null) {
      StreamConfigurationMap map = cameraCharacteristics
          .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
      size = chooseOptimalSize(display, cameraCharacteristics, width, height, sizes);
    } else {
      StreamConfigurationMap map = cameraCharacteristics
          .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
      size = chooseOptimalSize(display, cameraCharacteristics, width, height, sizes);
    }

    Log.d(TAG, "Optimal size: " + size);

    // Apply the preview size to the surface if it differs from the current one

    // we found an optimal preview size based on current capture settings
    Log.d(TAG, "Preview size: " + size);

    boolean sizeChange = false;

    if (this.surfaceView != null) {

      // -1 marks a missing requested size, so the match below fails and setFixedSize is called.
      int sw = -1;
      int sh = -1;
      if (this.width != null) {
        sw = this.width.intValue();
      }
      if (this.height != null) {
        sh = this.height.intValue();
      }

      double currentRatio = sw * 1.0 / sh;
      double toSetRatio = size.getWidth() * 1.0 / size.getHeight();

      if (sw == size.getWidth() && sh == size.getHeight()) {
        // All good.
      } else {
        SurfaceHolder holder = this.surfaceView.getHolder();
        // The ratios are compared at two decimals. Both 1920x1080 and 1280x720 round to 178, so no
        // change is reported, while a switch to 4:3 (133) counts as a change. With the -1 defaults
        // the current ratio is 1.0.
        holder.setFixedSize(size.getWidth(), size.getHeight());
        // verify same ratio
        sizeChange = Math.round(currentRatio * 100) != Math.round(toSetRatio * 100);
      }
    } else if (this.textureView != null) {

      SurfaceTexture surfaceTexture = this.textureView.getSurfaceTexture();
      // getSurfaceTexture returns null until the TextureView's texture is available, so this must
      // run after that point.
      surfaceTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());
    }

    width = previewSize.getWidth();
    height = previewSize.getHeight();

    if (this.textureView != null) {

      int rotation = display.getRotation();
      Matrix matrix = new Matrix();
      RectF viewRect = new RectF(0, 0, width, height);
      // Width and height are swapped because the buffer is in sensor orientation, not display
      // orientation.
      RectF bufferRect = new RectF(0, 0, size.getHeight(), size.getWidth());
      float centerX = viewRect.centerX();
      float centerY = viewRect.centerY();
      // For 90° and 270°, the view is mapped onto the centred buffer rect and scaled to cover the
      // view. It is then rotated by 90 * (rotation - 2): -90° for ROTATION_90 (1) and +90° for
      // ROTATION_270 (3).
      if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
        // Taking the larger factor fills the view and crops the other axis. For a 1920x1080 view
        // with a 1920x1080 buffer, the scale is max(1080/1080, 1920/1920) = 1.
        float scale = Math.max(
            (float) height / size.getHeight(),
            (float) width / size.getWidth());
        matrix.postScale(scale, scale, centerX, centerY);
        matrix.postRotate(90 * (rotation - 2), centerX, centerY);
      } else if (Surface.ROTATION_180 == rotation) {
        // ROTATION_0 keeps the identity matrix.
        matrix.postRotate(180, centerX, centerY);
      }
      this.textureView.setTransform(matrix);
    }

    // Only the SurfaceView path can report a change. TextureView and raw Surface targets return
    // false.
    return sizeChange;
  }


  /**
   * Adds each extra surface to both the request and the caller's targets list, so the two stay in
   * step.
   */
  public void addSurfaceTargets(CaptureRequest.Builder captureRequestBuilder, List<Surface> targets) {

    for (Surface s : this.surfaces) {
      captureRequestBuilder.addTarget(s);
      targets.add(s);
    }
  }
}
