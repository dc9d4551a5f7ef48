/*
 * GL-queued task that stamps one preview byte array with the elapsed-realtime clock and sets it as
 * the frame image at the owner's frame size. It then passes the frame's native image to the
 * owner's frame processor under the next frame number, retaining the frame for that call.
 */
package app.camera.impl;

import android.os.SystemClock;

import app.gl.GlCommandTask;

import com.beltevik.sdk.ar.impl.ARAndroidFrameModel;
import com.beltevik.sdk.camera.impl.LansatorCamera1Impl;
import com.beltevik.sdk.common.ext.LansatorCameraFrame;

public class TimedFrameTask implements GlCommandTask {
  public final LansatorCamera1Impl.DirectPreviewCallback owner;
  public final LansatorCameraFrame frame;
  public final byte[]           data;

  public TimedFrameTask(LansatorCamera1Impl.DirectPreviewCallback owner, LansatorCameraFrame frame,
      byte[] buffer) {
    this.owner = owner;
    this.frame = frame;
    this.data = buffer;
  }

  @Override
  public void execute() {
    // The timestamp is read when this task runs on the GL queue, not when the camera delivered the
    // bytes.
    this.frame.setImage(SystemClock.elapsedRealtimeNanos(), LansatorCamera1Impl.toByteBuffer(owner.impl, data),
        owner.impl.frameSize.width, owner.impl.frameSize.height);

    this.frame.retain();
    owner.impl.frameCount++;
    ARAndroidFrameModel model = new ARAndroidFrameModel(this.frame.getNativeImage(), null);
    LansatorCamera1Impl impl = owner.impl;
    // The model is deleted only when processFrame returns true.
    if (impl.frameProcessor.processFrame(model, impl.frameCount)) {
      model.delete();
    }
    this.frame.release();
  }
}
