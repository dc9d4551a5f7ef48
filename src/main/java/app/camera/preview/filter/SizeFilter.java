/*
 * Accepts a camera size when its aspect ratio equals the target's to three decimals and each side
 * lies between the target's side and 1.5 times it.
 */
package app.camera.preview.filter;

import android.util.Size;

import app.camera2.TargetResolution;

/**
 * Filter used to filter camera sizes available for preview
 *
 */
public class SizeFilter {

  public static final SizeFilter DEFAULT = new ExactRatioFilter();

  public boolean matches(TargetResolution target, Size value) {

    double targetRatio = 1.0 * target.size.getWidth() / target.size.getHeight();
    double optionRatio = 1.0 * value.getWidth() / value.getHeight();

    // For example, 1920x1080 and 1280x720 both round to 1778 and match, while 1440x1080 rounds to
    // 1333 and does not.
    boolean ratiosMatch = Math.round(targetRatio * 1000) == Math.round(optionRatio * 1000);

    boolean withinRange = true;
    // With a 1280x720 target, 1920x1080 passes because 1080 ≤ 1080, but 2560x1440 fails on height.
    if (ratiosMatch) {
      // measure by height
      if (target.size.getHeight() > value.getHeight()
          || target.size.getHeight() * 1.5 < value.getHeight()) {
        withinRange = false;
      }
      // measure by width
      else if (target.size.getWidth() > value.getWidth()
          || target.size.getWidth() * 1.5 < value.getWidth()) {
        withinRange = false;
      }
    }

    return ratiosMatch && withinRange;
  }

}
