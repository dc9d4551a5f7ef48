/*
 * GL-queued task that wraps one camera frame in frame data, delivers it with the owning control's
 * task queue to that control's frame listener, and then releases its own hold on the frame.
 */
package app.camera.impl;

import app.lansator.core.FrameData;
import app.gl.GlCommandTask;

import com.beltevik.sdk.camera.impl.LansatorCameraControl;
import com.beltevik.sdk.common.ext.LansatorCameraFrame;

public class FrameReleaseTask implements GlCommandTask {
  public final LansatorCameraControl.FrameCallback owner;
  public final LansatorCameraFrame frame;

  public FrameReleaseTask(LansatorCameraControl.FrameCallback owner, LansatorCameraFrame frame) {
    this.owner = owner;
    this.frame = frame;
  }

  @Override
  public void execute() {
    LansatorCameraControl control = this.owner.control;
    control.frameListener.onFrameAvailable(control.taskQueue, new FrameData(this.frame), -1L);
    this.frame.release();
  }
}
