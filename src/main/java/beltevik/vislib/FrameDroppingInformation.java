package beltevik.vislib;

import proguard.KeepNative;

/**
 * Whether the recording logic kept a frame, as ProcessFrameResult reports it.
 */
@KeepNative
public class FrameDroppingInformation {
  public boolean store_frame;
  public boolean frame_was_valid;
  /** Frames stored so far in this recording. */
  public int stored_frame_counter;
}
