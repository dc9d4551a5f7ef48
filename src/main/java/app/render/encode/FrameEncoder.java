/*
 * Records camera frames: onFrameAvailable retains and queues each frame while recording, and the
 * run loop's readInputFrames drains the queue. YUV images are copied into codec input buffers,
 * whose indices arrive through onInputBuffer into freeInputBuffers. Other frames are drawn as
 * textures through glRenderer. Each frame advances presentationTime by frameDuration and is
 * released after use, or by flush if it is still queued at the end.
 */
package app.render.encode;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.util.Log;

import com.beltevik.sdk.common.ext.LansatorCameraFrame;

import app.util.AppUtils;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class FrameEncoder extends EncoderThread {
  public final ConcurrentLinkedQueue<LansatorCameraFrame> pendingFrames =
      new ConcurrentLinkedQueue<>();
  /**
   * Indices of free codec input buffers, filled from the codec callback thread and guarded by the
   * list's own monitor; waiters use a 200 ms timeout.
   */
  public final LinkedList<Integer> freeInputBuffers = new LinkedList<>();
  /**
   * Released once per queued frame; waitForFrame only peeks at it, and each byte-buffer frame
   * consumes one permit.
   */
  public final Semaphore frameSignal = new Semaphore(0);

  public long presentationTime = 0;
  /**
   * Microseconds per frame, set in prepareFrames: 30 fps gives 33333.
   */
  public long frameDuration = 1;
  public TextureRenderer glRenderer;

  /**
   * @param w frame width
   * @param h frame height
   * @param fixOrientation flips the image vertically and feeds the encoder with byte buffers
   * @param forceYUV disables the OES mode of the renderer
   */
  public FrameEncoder(int w, int h, boolean fixOrientation, boolean forceYUV) {
    super("FraMPEnc");
    this.width = this.frameWidth = w;
    this.height = this.frameHeight = h;

    // The OES renderer is used only when neither flag is set.
    boolean isOES = !forceYUV && !fixOrientation;
    glRenderer = new TextureRenderer(isOES, 2);

    if(fixOrientation) {
      // flip the image vertically
      surfaceInput = true;
      frameRate = 30f;
      iFrameInterval = 2;
      // Column-major matrix that maps y to 1 - y, flipping the image vertically.
      glRenderer.transformMatrix = new float[] {
          1, 0, 0, 0,
          0, -1, 0, 0,
          0, 0, 1, 0,
          0, 1, 0, 1
      };
    }
  }

  @Override public void prepareFrames() {
    presentationTime = 0;
    // The value is truncated, so timestamps fall slightly short: at 30 fps, frame 30 starts at
    // 999,990 µs.
    frameDuration = (long) (1e6 / frameRate);

    if(glRenderer.eglCore != null) {
      glRenderer.init(inputSurface, frameWidth, frameHeight, lastBitmap, this.scale);

      if(lastBitmap != null && recycleBitmap) {
        lastBitmap.recycle();
      }
    }

    // Drops frame signals left from before the encoder was ready.
    frameSignal.drainPermits();
  }

  /**
   * Byte buffer mode has no input surface, so end of stream is sent as an empty buffer flagged
   * END_OF_STREAM as soon as a free index arrives.
   */
  @Override public void signalEndOfStream() {
    try {
      if(surfaceInput) {
        int bufId = -1;
        while (bufId == -1) {
          synchronized (freeInputBuffers) {
            if(freeInputBuffers.isEmpty()) {
              freeInputBuffers.wait(200);
            }
            Integer polled = freeInputBuffers.poll();
            bufId = polled != null ? polled : -1;
          }
          if(bufId >= 0) {
            // Timestamp of the last frame: with 100 frames at 30 fps, 99 * 1,000,000 / 30 =
            // 3,300,000 µs.
            long specialPts = (long) ((inputFrameCount - 1L) * 1000000L / frameRate);
            codec.getInputBuffer(bufId);
            codec.queueInputBuffer(bufId, 0, 0,
                specialPts,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
          }
        }
      } else {
        super.signalEndOfStream();
      }
    } catch (InterruptedException e) {
    }
  }

  @Override
  public void onInputBuffer(MediaCodec codec, int bufferId) {
    Log.i("MPEnc", "frameenc ibuf avail: " + bufferId);
    synchronized (freeInputBuffers) {
      freeInputBuffers.add(bufferId);
      freeInputBuffers.notifyAll();
    }
  }

  /**
   * Returns true when not recording, leaving the frame with the caller; otherwise retains the
   * frame, queues it and returns false.
   */
  public boolean onFrameAvailable(LansatorCameraFrame frame) {
    AppUtils.logDebug("MPEnc", "frame available (rec=" + recording + ")");
    if(!recording)
      return true;
    frame.retain();
    pendingFrames.add(frame);
    frameSignal.release();
    return false;
  }

  /**
   * Frames still queued after the thread stops are released here, balancing the retain in
   * onFrameAvailable.
   */
  @Override public void flush() {
    super.flush();
    if(!pendingFrames.isEmpty()) {
      AppUtils.logError("MPEnc", "quit, but there were still images in the queue: " + pendingFrames.size());
      while (true) {
        LansatorCameraFrame frame = pendingFrames.poll();
        if(frame == null)
          break;
        frame.release();
      }
    }
  }

  @Override public int readInputFrames() {
    int frameCount = 0;
    try {
      while (!pendingFrames.isEmpty()) {
        LansatorCameraFrame frame = pendingFrames.poll();
        // Frames that carry a YUV_420_888 image take the byte buffer path.
        if(frame.hasImage() && frame.getImageType() == ImageFormat.YUV_420_888) {
          // byte buffer input
          int bufId;
          synchronized (freeInputBuffers) {
            if(freeInputBuffers.isEmpty()) {
              freeInputBuffers.wait(200);
            }
            Integer polled = freeInputBuffers.poll();
            bufId = polled != null ? polled : -1;
          }
          if(bufId >= 0) {
            // A frame is a key frame when its timestamp is the first to enter a whole second
            // divisible by iFrameInterval. At 33333 µs per frame and interval 2, frame 61
            // (2,033,313 µs, after 1,999,980 µs) qualifies.
            boolean isSyncFrame = presentationTime > 0 && ((presentationTime - frameDuration)
                                                               / 1000000L) < (presentationTime
                                                                                  / 1000000L)
                                      && (presentationTime / 1000000L) % this.iFrameInterval == 0;
            ByteBuffer inputBuffer = codec.getInputBuffer(bufId);

            // A larger image is cut to one 4:2:0 frame of width * height * 3 / 2 bytes, for
            // example 1,382,400 bytes for 1280x720.
            if(frame.getCameraImage().limit() > inputBuffer.limit()) {
              frame.getCameraImage().limit(frameWidth * frameHeight * 3 / 2);
            }

            inputBuffer.put(frame.getCameraImage());
            codec.queueInputBuffer(bufId, 0,
                frameWidth * frameHeight * 3 / 2,
                presentationTime,
                isSyncFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            // If no buffer index arrives within 200 ms, the frame is skipped but its timestamp
            // still advances.
            frameSignal.acquire();
            frameCount++;
          }
        } else {
          // texture input
          int textureId = frame.getTexture(this.width, this.height);
          glRenderer.drawFrame(textureId, presentationTime);
          frameCount++;
        }

        presentationTime += frameDuration;
        frame.release();
      }
    } catch (InterruptedException e) {
      AppUtils.logError("MPEnc", "Interrupted");
    }

    return frameCount;
  }

  @Override public void teardown() {
    try {
      glRenderer.release();
    } catch (Exception e) {
      AppUtils.logException("MPEnc", "Teardown of the GL data failing unexpectedly", e);
    }
    super.teardown();
  }

  /**
   * Waits up to 50 ms for a frame signal, then puts the permit back so readInputFrames still sees
   * it.
   */
  @Override public void waitForFrame() throws InterruptedException {
    if(frameSignal.tryAcquire(50l, TimeUnit.MILLISECONDS)) {
      frameSignal.release();
    }
  }
}
