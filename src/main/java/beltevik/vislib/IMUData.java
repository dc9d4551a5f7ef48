/*
 * Wraps native IMU data behind cPtr, with the same ownership and one-time delete pattern as the
 * other vislib wrappers. Create it, call loadFromFile, then delete().
 */
package beltevik.vislib;

import proguard.KeepNative;

/**
 * Java side of vislib's motion (IMU) data of a capture, read from its motion.dat.
 */
@KeepNative
public class IMUData {
  public transient long cPtr;
  public transient boolean cMemOwn;

  public IMUData(long cPtr, boolean cMemoryOwn) {
    this.cPtr = cPtr;
    cMemOwn = cMemoryOwn;
  }

  public IMUData() {
    this(new_IMUData(), true);
  }

  /**
   * Returns the native result. False means the file was not loaded into this object.
   */
  public boolean loadFromFile(String path) {
    return loadFromFile(cPtr, path);
  }

  public synchronized void delete() {
    if (cPtr != 0) {
      if (cMemOwn) {
        cMemOwn = false;
        delete_IMUData(cPtr);
      }
      cPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  public static native long new_IMUData();
  public static native void delete_IMUData(long cPtr);
  public static native boolean loadFromFile(long cPtr, String path);
}
