package app.camera.capture;

import android.util.Size;

import java.util.Comparator;

/**
 * Compares sizes based on the absolute number of pixels (width x height).
 */
public class PixelCountComparator implements Comparator<Size> {

  @Override
  public int compare(Size s1, Size s2) {
    // Ascending by width times height. Equal pixel counts compare as 0, whatever the shape.
    return ((Integer) (s1.getWidth() * s1.getHeight()))
      .compareTo(s2.getWidth() * s2.getHeight());
  }
}
