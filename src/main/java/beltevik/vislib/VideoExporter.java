package beltevik.vislib;

import proguard.KeepNative;

/**
 * vislib's helper for exporting a lansator as a video.
 */
@KeepNative
public class VideoExporter {
  /**
   * Fills frames with the (fractional) frame positions from startFrame to endFrame that a tweened
   * video of frameCount frames shows.
   */
  public native void selectFramesForTweenedVideoOfLength(int frameCount, int startFrame, int endFrame, FloatVec frames);
}
