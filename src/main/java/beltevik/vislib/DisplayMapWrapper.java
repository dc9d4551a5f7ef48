/*
 * Wraps a native object known only by its address in cPtr; the sizing constructor creates it
 * through init and marks it owned. Each instance method forwards cPtr and this to the static
 * native method of the same name. delete frees the native object only when owned, then zeroes
 * cPtr, and finalize calls delete.
 */
package beltevik.vislib;

import proguard.KeepNative;

@KeepNative
public class DisplayMapWrapper {
  public transient long cPtr;
  /**
   * True only when this wrapper must free the native object; the address constructor lets a caller
   * pass false for a borrowed address.
   */
  public transient boolean cMemOwn;

  public DisplayMapWrapper() {
    // Leaves cPtr at 0 and cMemOwn false, so delete does nothing.
    cPtr = 0;
  }

  public DisplayMapWrapper(double sizeX, double sizeY, double sizeZ, int nx, int ny, boolean loop_closed, float shrink) {
    cPtr = init(sizeX, sizeY, sizeZ, nx, ny, loop_closed, shrink);
    cMemOwn = true;
  }

  public DisplayMapWrapper(long cPtr, boolean cMemoryOwn) {
    this.cPtr = cPtr;
    cMemOwn = cMemoryOwn;
  }

  public static long getCPtr(DisplayMapWrapper obj) {
    // A null wrapper maps to address 0.
    return (obj == null) ? 0 : obj.cPtr;
  }

  public synchronized void delete() {
    if (cPtr != 0) {
      if (cMemOwn) {
        // Clearing ownership before freeing and zeroing cPtr afterwards make any repeated call,
        // such as from finalize, skip the native free.
        cMemOwn = false;
        delete(cPtr);
      }
      cPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  public double getLocationFromAcceleration(double ax, double ay, double az, int time) {
    return getLocationFromAcceleration(cPtr, this, ax, ay, az, time);
  }

  public double getLocationFromRotation(double rx, double ry, double rz, double time_step, int time) {
    return getLocationFromRotation(cPtr, this, rx, ry, rz, time_step, time);
  }

  public double getLocationFromSwipe(double sx, double sy) {
    return getLocationFromSwipe(cPtr, this, sx, sy);
  }

  public void setSwipeMultiplier(double m) {
    setSwipeMultiplier(cPtr, this, m);
  }

  // Turn loop closed or not
  public void setLoopClosed(boolean loop_closed) {
    setLoopClosed(cPtr, this, loop_closed);
  }

  /*
   * Native function calls
   */

  public static final native void delete(long addr);
  public static final native double getLocationFromAcceleration(long addr, DisplayMapWrapper mapObj, double ax, double ay, double az, int time);
  public static final native double getLocationFromRotation(long addr, DisplayMapWrapper mapObj, double rx, double ry, double rz, double time_step, int time);
  public static final native double getLocationFromSwipe(long addr, DisplayMapWrapper mapObj, double sx, double sy);
  public static final native long init(double sizeX, double sizeY, double sizeZ, int nx, int ny, boolean loop_closed, float shrink);
  public static final native void setSwipeMultiplier(long addr, DisplayMapWrapper mapObj, double m);
  public static final native void setLoopClosed(long addr, DisplayMapWrapper mapObj, boolean loop_closed);
}
