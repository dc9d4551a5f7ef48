package app.camera.capture;

import android.util.Size;

import java.util.Comparator;

/**
 * Compares sizes based on the total area
 */
public class SizeAreaComparator implements Comparator<Size> {

  /**
   * Ascending by area, returning only -1, 0 or 1.
   */
  @Override
  public int compare(Size s1, Size s2) {
    // cast to long to avoid overflow
    return Long.signum(
      (long) s1.getWidth() * s1.getHeight() -
        (long) s2.getWidth() * s2.getHeight());
  }
}
