package beltevik.vislib;

import proguard.KeepNative;

/**
 * Java side of vislib's description of one lansator (its frames, camera and gravity). The data
 * lives in the native object that cPtr addresses.
 */
@KeepNative
public class Lansator {
  public transient long cPtr;
  public transient boolean cMemOwn;

  public Lansator(long cPtr, boolean cMemoryOwn) {
    this.cPtr = cPtr;
    cMemOwn = cMemoryOwn;
  }

  public Lansator() {
    this(new_Lansator(), true);
  }

  public static long getCPtr(Lansator obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  public synchronized void delete() {
    if (cPtr != 0) {
      if (cMemOwn) {
        cMemOwn = false;
        delete_Lansator(cPtr);
      }
      cPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  public float getGravityX() {
    return getGravityX(cPtr);
  }

  public boolean wasRecordedUsingFrontCamera() {
    return wasRecordedUsingFrontCamera(cPtr);
  }

  public int getNumberOfStabilizedFrames() {
    return getNumberOfStabilizedFrames(cPtr);
  }

  public float getGravityY() {
    return getGravityY(cPtr);
  }

  public int getStartFrame() {
    return getStartFrame(cPtr);
  }

  public int getEndFrame() {
    return getEndFrame(cPtr);
  }

  public LansatorSize getProcessedSize() {
    LansatorSize size = new LansatorSize();
    size.width = getProcessedWidth(cPtr);
    size.height = getProcessedHeight(cPtr);
    return size;
  }

  public static native long new_Lansator();
  public static native void delete_Lansator(long cPtr);
  public static native float getGravityX(long cPtr);
  public static native boolean wasRecordedUsingFrontCamera(long cPtr);
  public static native int getNumberOfStabilizedFrames(long cPtr);
  public static native float getGravityY(long cPtr);
  public static native int getStartFrame(long cPtr);
  public static native int getEndFrame(long cPtr);
  public static native float getProcessedWidth(long cPtr);
  public static native float getProcessedHeight(long cPtr);
}
