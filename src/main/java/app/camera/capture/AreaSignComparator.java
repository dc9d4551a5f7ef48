package app.camera.capture;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Size;

import java.util.Comparator;

/**
 * Compares sizes based on the signum of their area difference; i.e.
 * zero means the same, negative that s2's area is larger, and positive
 * that s1's area is greater than s2's.
 */
public class AreaSignComparator implements Comparator<Size> {

  /**
   * The proxy argument is ignored. The ordering is identical to SizeAreaComparator.
   */
  public AreaSignComparator(SurfaceCallbackProxy proxy) {
  }

  /**
   * Different shapes of equal area compare as 0, e.g. 4x1 and 2x2.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  @Override
  public int compare(Size s1, Size s2) {
    // cast to long to avoid overflow
    return Long.signum(
      (long) s1.getWidth() * s1.getHeight() -
        (long) s2.getWidth() * s2.getHeight());
  }

}
