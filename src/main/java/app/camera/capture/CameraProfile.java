/*
 * Reads a camera's camera2 characteristics at construction into public fields: facing, flash,
 * zoom, focal lengths, sensor orientation, focus and white balance support, and a depth-only flag.
 * For each TargetResolution it also records the smallest YUV_420_888 output size that
 * SizeFilter.DEFAULT accepts, with that size's minimum frame duration. It then picks an FPS range
 * whose upper bound stays within the static targetFps. Callers query the result through supports,
 * getSize, getSupportedTargets and chooseDefaultTarget. If the characteristics cannot be read,
 * every field keeps its default and no target is supported.
 */
package app.camera.capture;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import app.auth2.AppConfig;
import app.camera.preview.filter.SizeFilter;
import app.camera2.ExposureTypes;
import app.camera2.TargetResolution;
import app.util.AppUtils;
import app.util2.StringUtil;

import com.beltevik.sdk.common.LansatorSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CameraProfile {

  /**
   * Read once, when the class loads, from the SDK's debug flag: 60 when the flag is set, otherwise
   * 30. chooseFpsRange rejects any range whose upper bound exceeds it.
   */
  public static int targetFps = LansatorSDK.a().getBoolean("debug.camera.enable.60FPS", false)
    ? 60
    : 30;

  /** The camera facing ({@link CameraCharacteristics#LENS_FACING}) */
  public Integer lensFacing;

  /** Whether this camera has a flash */
  public Boolean hasFlash;

  /** List of supported presets */
  public Integer[] presets;

  /**
   * Max zoom value.
   *
   * @see CameraCharacteristics#SCALER_AVAILABLE_MAX_DIGITAL_ZOOM
   */
  public Float maxZoom;

  /**
   * List of camera focal lengths.
   *
   * @see CameraCharacteristics#LENS_INFO_AVAILABLE_FOCAL_LENGTHS
   */
  public float[] focalLengths;

  /** Denotes the camera is not available to capture a full image */
  public boolean depthOnly = false;

  /**
   * Size for each target; e.g. w x h.
   */
  public HashMap<TargetResolution, Size> sizesByTarget = new HashMap<>();

  /**
   * Minimum frame duration for the size chosen for each target, as the stream configuration map
   * reports it. It has entries only for targets that also have an entry in sizesByTarget.
   */
  public HashMap<TargetResolution, Long> frameDurations = new HashMap<>();

  /**   Orientation of the camera sensor */
  public Integer sensorOrientation;

  /**
   * Supported FPS range (camera-dependent).
   *
   * @see CameraCharacteristics#CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES
   */
  public Range<Integer> fpsRange = new Range<>(0, 0);

  /**
   * Whether this camera supports automatic white balance
   *
   * @see CameraCharacteristics#CONTROL_AWB_AVAILABLE_MODES
   */
  public boolean hasAutoWhiteBalance;

  /**
   * Whether this camera supports automatic autofocus
   *
   * @see CameraCharacteristics#CONTROL_AF_AVAILABLE_MODES
   */
  public boolean hasAutoFocus = false;

  /**
   * Whether this camera supports macro focus
   */
  public boolean hasMacroFocus = false;

  /**
   * Whether this camera is enabled by default.
   */
  public boolean defaultEnabled = true;

  /**
   * Any exception while looking up the characteristics is logged and ends construction early.
   * lensFacing then stays null, sizesByTarget stays empty and fpsRange stays 0 to 0, so supports
   * is false for every target and chooseDefaultTarget throws.
   */
  public CameraProfile(String cameraId, CameraManager cameraManager) {
    CameraCharacteristics cameraCharacteristics;
    try {
      cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
    }
    catch (Exception e) {
      AppUtils.logError("CameraProfile",
        StringUtil.newBuilderConcat3(
          "cameraCharacteristics can not be retrieved(", cameraId, "): ")
          .append(e.getMessage())
          .toString());
      return;
    }
    readCharacteristics(cameraCharacteristics);

  }


  public CameraProfile(CameraCharacteristics camera) {
    this.readCharacteristics(camera);
  }

  /**
   * When the camera reports no capabilities, AWB modes, AF modes or stream map, that section is
   * skipped and its fields keep their defaults.
   */
  public final void readCharacteristics(CameraCharacteristics characteristics) {
    StreamConfigurationMap streamConfig = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

    // Extract facing
    this.lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);

    int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
    if (capabilities != null) {
      // The depth-only check runs only on API 23 and above; on older devices depthOnly stays
      // false.
      if (Build.VERSION.SDK_INT >= 23) {
        // Depth-only when DEPTH_OUTPUT is the sole capability
        boolean isDepthOnly;
        if (capabilities.length == 1 && capabilities[0] == 8) {
          isDepthOnly = true;
        } else {
          isDepthOnly = false;
        }

        this.depthOnly = isDepthOnly;
      }

      int count = capabilities.length;
      boolean hasManualSensor = false;

      for (int i = 0; i < count; ++i) {
        if (capabilities[i] == 1) {
          hasManualSensor = true;
          break;
        }
      }
    }

    this.hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
    this.maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    this.focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
    Integer[] presetValues = new Integer[]{
      ExposureTypes.EXPOSURE_TYPE_1, ExposureTypes.EXPOSURE_TYPE_3, ExposureTypes.EXPOSURE_TYPE_4};
    this.presets = presetValues;

    // Extract sensor orientation
    this.sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

    Rational aeCompensationStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
    Range aeCompensationRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);

    int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
    if (modes != null) {
      int[] availableModes = modes;
      int count = modes.length;

      for (int i = 0; i < count; ++i) {
        // Mode 1 is CONTROL_AWB_MODE_AUTO. hasAutoWhiteBalance is only ever set to true here, so a
        // camera without auto mode keeps false.
        if (availableModes[i] == 1) {
          this.hasAutoWhiteBalance = true;
          break;
        }
      }
    }

    modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
    if (modes != null) {
      int[] availableModes = modes;
      int count = modes.length;

      for (int i = 0; i < count; ++i) {
        String message;
        // break leaves only the switch, so every mode is still scanned; default skips the log, so
        // only AUTO and MACRO are logged.
        switch (availableModes[i]) {
          case 1: // AUTO
            this.hasAutoFocus = true;
            message = "focus mode AUTO";
            break;
          case 2: // MACRO
            this.hasMacroFocus = true;
            message = "focus mode MACRO";
            break;
          default:
            continue;
        }

        AppUtils.log("autofocus", message);
      }
    }

    // Extract supported sizes
    boolean allowLargeSizes = !AppConfig.getInstance().hasEntry("camera", "4k");

    List<Size> list;
    // Without a stream configuration map no sizes are recorded, so no target is supported.
    if ( streamConfig != null) {
      Size[] outputSizes = streamConfig.getOutputSizes(ImageFormat.YUV_420_888);
      if ( outputSizes == null) {
        list = Collections.emptyList();
      } else {
        list = new ArrayList<>(Arrays.asList(outputSizes));
        // The ascending sort by pixel count makes the first match below the smallest acceptable
        // size. For example, if a target accepted both 1280x720 and 1920x1080, it would keep
        // 1280x720.
        Collections.sort(list, new PixelCountComparator());
      }

      TargetResolution[] targets = TargetResolution.values();
      int count = targets.length;

      for (int i = 0; i < count; ++i) {
        TargetResolution target = targets[i];

        for (Size size : list) {
          // Targets taller than 1080p are only used when the "4k" entry is absent
          if ((target.size.getHeight() <= TargetResolution.TARGET_1920x1080.size.getHeight() || allowLargeSizes)
            && SizeFilter.DEFAULT.matches(target, size)) {
            this.sizesByTarget.put(target, size);
            this.frameDurations.put(target, streamConfig.getOutputMinFrameDuration(ImageFormat.YUV_420_888, size));
            // Each target takes at most one size; a target that matches no size gets no entry in
            // either map.
            break;
          }
        }
      }
    }

    // Choose FPS range
    this.fpsRange = chooseFpsRange(characteristics);
  }

  /**
   * Keeps the candidate with the largest lower+upper sum among ranges whose upper bound is at most
   * targetFps; because the test is strict, ties keep the earlier range. With targetFps 30 and
   * ranges [15,30], [30,30], [7,60]: [15,30] beats 0+0, [30,30] beats it with 60 against 45, and
   * [7,60] is rejected, giving [30,30]. If no range qualifies, the 0 to 0 range is returned.
   */
  public static Range<Integer> chooseFpsRange(CameraCharacteristics camera) {
    Range<Integer> closestRange = new Range<>(0, 0);
    Range[] ranges = camera.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
    if (ranges != null) {
      Range[] candidates = ranges;
      int count = ranges.length;

      for (int i = 0; i < count; ++i) {
        Range r = candidates[i];
        Integer min = (Integer) r.getLower();
        Integer max = (Integer) r.getUpper();

        if (min + max
          > ((Integer) closestRange.getLower()) + ((Integer) closestRange.getUpper())
          && max <= targetFps) {

          closestRange = r;
        }
      }
    }

    return closestRange;
  }

  /**
   * Prefers 1920x1080, then 1280x720. A camera with neither throws a RuntimeException, as it does
   * after a failed characteristics lookup.
   */
  public TargetResolution chooseDefaultTarget() {
    if (this.supports(TargetResolution.TARGET_1920x1080)) {
      return TargetResolution.TARGET_1920x1080;
    }
    else if (this.supports(TargetResolution.TARGET_1280x720)) {
      return TargetResolution.TARGET_1280x720;
    }
    else {
      throw new RuntimeException("This device does not support one of the required default resolutions");
    }
  }

  public boolean supports(TargetResolution target) {
    return (this.sizesByTarget != null) && this.sizesByTarget.containsKey(target);
  }

  /**
   * Returns null for a target with no chosen size, so check supports first.
   */
  public Size getSize(TargetResolution target) {
    return  (this.sizesByTarget != null) ? this.sizesByTarget.get(target) : null;
  }

  public List<TargetResolution> getSupportedTargets() {
    // The list is built fresh from the map's keys, so sorting or changing it leaves sizesByTarget
    // untouched.
    ArrayList list = new ArrayList(this.sizesByTarget.keySet());
    TargetResolution.sortByArea(list, true);
    return list;
  }

  /**
   * Both facing checks return false when lensFacing is null, as after a failed characteristics
   * lookup.
   */
  public boolean isBack() {
    return this.lensFacing != null && this.lensFacing == CameraCharacteristics.LENS_FACING_BACK;
  }

  public boolean isFront() {
    return this.lensFacing != null && this.lensFacing == CameraCharacteristics.LENS_FACING_FRONT;
  }

  public final boolean isDepthOnly() {
    return this.depthOnly;
  }

}
