package app.render.encode;

import android.graphics.SurfaceTexture;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Encodes what is drawn into its SurfaceTexture. The texture is made on the encoder thread once
 * the encoder is set up, so getSurfaceTexture returns it after awaitReady. Each frame that arrives
 * is drawn by the renderer into the encoder's input surface, one frame duration after the last.
 */
public class SurfaceTextureEncoder extends EncoderThread {
  public final TextureRenderer renderer;
  public final Semaphore frameSignal = new Semaphore(0);
  public SurfaceTexture surfaceTexture;
  public int textureId;
  public long presentationTime = 0;
  public long frameDuration = 1;

  public SurfaceTextureEncoder(int w, int h, boolean surfaceInput, TextureRenderer renderer) {
    super("SurfTexEnc", w, h);
    this.surfaceInput = surfaceInput;
    this.renderer = renderer;
  }

  public void setBitRate(int bitRate) {
    this.bitrate = bitRate;
  }

  public void setKeyFrameIntervalSeconds(int seconds) {
    this.iFrameInterval = seconds;
  }

  public void setOutputPath(String path) {
    this.outputFile = new File(path);
  }

  public boolean isRunning() {
    return running;
  }

  public SurfaceTexture getSurfaceTexture() {
    return surfaceTexture;
  }

  @Override public void prepareFrames() {
    presentationTime = 0;
    // Frame duration in microseconds, for example 10 fps gives 100,000.
    frameDuration = (long) (1e6 / frameRate);
    renderer.init(inputSurface, frameWidth, frameHeight, null, scale);

    textureId = TextureRenderer.createExternalTexture();
    surfaceTexture = new SurfaceTexture(textureId);
    surfaceTexture.setDefaultBufferSize(frameWidth, frameHeight);
    surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
      @Override public void onFrameAvailable(SurfaceTexture texture) {
        frameSignal.release();
      }
    });
  }

  @Override public int readInputFrames() {
    // One permit per frame queued on the texture; each is taken in order and drawn.
    int frameCount = frameSignal.drainPermits();
    for (int i = 0; i < frameCount; i++) {
      surfaceTexture.updateTexImage();
      surfaceTexture.getTransformMatrix(renderer.transformMatrix);
      renderer.drawFrame(textureId, presentationTime);
      presentationTime += frameDuration;
    }
    return frameCount;
  }

  @Override public void waitForFrame() throws InterruptedException {
    // Waits up to 50 ms but puts the permit back, leaving frame counting to readInputFrames.
    if (frameSignal.tryAcquire(50L, TimeUnit.MILLISECONDS)) {
      frameSignal.release();
    }
  }

  @Override public void teardown() {
    // The renderer draws into the input surface, so it goes before the base class releases it.
    if (surfaceTexture != null) {
      surfaceTexture.release();
    }
    renderer.release();
    super.teardown();
  }
}
