/*
 * Wraps a native frame blender behind the raw pointer cPtr. The no-argument constructor allocates
 * and owns one, while the other adopts a pointer under the caller's ownership flag. Each setter
 * forwards cPtr to a static native of the same name. delete(), or finalize as a fallback, frees an
 * owned object once and zeroes the pointer.
 */
package beltevik.vislib;

import proguard.KeepNative;

/**
 * Java side of vislib's frame blender, which tweens between the frames of a lansator.
 */
@KeepNative
public class FrameBlender {
  public transient long cPtr;
  public transient boolean cMemOwn;

  public FrameBlender(long cPtr, boolean cMemoryOwn) {
    this.cPtr = cPtr;
    cMemOwn = cMemoryOwn;
  }

  public FrameBlender() {
    this(new_FrameBlender(), true);
  }

  /**
   * Returns 0 for null, and also for an instance already deleted.
   */
  public static long getCPtr(FrameBlender obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  /**
   * Synchronized so an explicit call and the finalizer cannot both free the pointer. An instance
   * that does not own the object only drops its pointer.
   */
  public synchronized void delete() {
    if (cPtr != 0) {
      if (cMemOwn) {
        cMemOwn = false;
        delete_FrameBlender(cPtr);
      }
      cPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  /**
   * Sets the tweening data file (tween.magic) with the camera and processed frame sizes.
   *
   * @return whether the file was accepted
   */
  public boolean setTweeningFileAndSizes(String file, int cameraWidth, int cameraHeight,
                                         int processedWidth, int processedHeight, float scale) {
    // The result is the native verdict on the file. False means the file was not accepted.
    return setTweeningFileAndSizes(cPtr, file, cameraWidth, cameraHeight, processedWidth, processedHeight, scale);
  }

  public void setIndexingOffset(int offset) {
    setIndexingOffset(cPtr, offset);
  }

  /**
   * Takes the loop flag together with its frame range, like the values a Lansator keeps.
   */
  public void setLoopClosed(boolean loopClosed, int startFrame, int endFrame) {
    setLoopClosed(cPtr, loopClosed, startFrame, endFrame);
  }

  public static native long new_FrameBlender();
  public static native void delete_FrameBlender(long cPtr);
  public static native boolean setTweeningFileAndSizes(long cPtr, String file, int cameraWidth, int cameraHeight,
                                                       int processedWidth, int processedHeight, float scale);
  public static native void setIndexingOffset(long cPtr, int offset);
  public static native void setLoopClosed(long cPtr, boolean loopClosed, int startFrame, int endFrame);
}
