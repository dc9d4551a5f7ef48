/*
 * GL-queued task that turns one camera callback buffer into the shared frame's image and gives the
 * array back to the camera for reuse. It then passes the frame's native image to the owner's frame
 * processor under the next frame number. The frame is retained for the processing call and
 * released at the end.
 */
package app.camera.impl;

import android.hardware.Camera;

import app.gl.GlCommandTask;

import com.beltevik.sdk.ar.impl.ARAndroidFrameModel;
import com.beltevik.sdk.camera.impl.LansatorCamera1Impl;
import com.beltevik.sdk.common.ext.LansatorCameraFrame;

public class BufferFrameTask implements GlCommandTask {
  public final LansatorCamera1Impl.BufferedPreviewCallback owner;
  public final LansatorCameraFrame frame;
  public final long             timestamp;
  public final byte[]           data;
  public final Camera           camera;

  public BufferFrameTask(LansatorCamera1Impl.BufferedPreviewCallback owner, LansatorCameraFrame frame,
      long timeStamp, byte[] buffer, Camera camera) {
    this.owner = owner;
    this.frame = frame;
    this.timestamp = timeStamp;
    this.data = buffer;
    this.camera = camera;
  }

  @Override
  public void execute() {
    this.frame.setImage(timestamp, LansatorCamera1Impl.toByteBuffer(owner.impl, data),
        owner.impl.frameSize.width, owner.impl.frameSize.height);

    this.frame.retain();
    // This returns the array to the camera's callback-buffer queue so preview delivery can keep
    // filling it.
    this.camera.addCallbackBuffer(data);
    owner.impl.frameCount++;
    ARAndroidFrameModel model = new ARAndroidFrameModel(this.frame.getNativeImage(), null);
    LansatorCamera1Impl impl = owner.impl;
    // The model is deleted here only when processFrame returns true; otherwise it is left alive.
    if (impl.frameProcessor.processFrame(model, impl.frameCount)) {
      model.delete();
    }
    this.frame.release();
  }
}
