/*
 * Runs an MP4 encoder on its own thread. start() checks the output file, and run() then sets up a
 * MediaCodec and MediaMuxer, lets subclasses prepare, and loops under lock, feeding frames through
 * readInputFrames while recording is set. codecCallback receives the encoded output: it starts the
 * muxer on the first format or buffer, writes samples, and sets outputEnded on end of stream.
 * stopRecording and flush set flags under lock and block in lock.wait() until the loop or teardown
 * calls notifyAll. The usual order is start, awaitReady, startRecording, stopRecording, then
 * flush.
 */
package app.render.encode;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import app.auth2.EncoderSelector;

import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

/**
 * Encodes frames into an MP4 file.
 * Frames are fed to the MediaCodec either through its input Surface or as YUV byte buffers.
 */
public abstract class EncoderThread extends Thread {

  /**
   * Checked in start() and startRecording(), and again in setupEncoder.
   */
  public File outputFile;

  public int frameWidth;
  public int frameHeight;

  // default output frame rate
  public float frameRate = 25f;

  public int width;
  public int height;

  // negative by default: only the first frame is a key frame
  public int iFrameInterval = -1;
  /**
   * Stays null unless setBitrateFactor is called, and is passed as is to the encoder selector.
   */
  public Integer bitrate;

  /**
   * Ends the run loop; flush sets it under lock.
   */
  public boolean stopRequested = false;

  // used to drain the buffers
  public boolean eosSent = false;
  /**
   * The codec callbacks write this flag, and on API 23+ they run on muxerThread while the run loop
   * polls it, so it is volatile.
   */
  public volatile boolean outputEnded = false;

  /**
   * inputFrameCount decides whether end of stream is sent to the codec at all; outputFrameCount
   * counts encoded samples with distinct presentation times.
   */
  public int inputFrameCount = 0;
  public int outputFrameCount = 0;

  public boolean running = false;

  // input surface of the encoder, only created when surfaceInput is not set
  public Surface inputSurface = null;
  public MediaCodec codec = null;

  public MediaMuxer muxer = null;
  public int trackIndex = -1;
  public boolean muxerStarted = false;
  public long lastPresentationUs = -1;

  /**
   * Created only on API 23 and up to receive codec callbacks; teardown quits it.
   */
  public HandlerThread muxerThread;

  /**
   * Guards the run loop's state; flush and stopRecording wait on it, and the loop or teardown
   * wakes them.
   */
  public final Object lock = new Object();
  /**
   * Starts with no permits; run releases one after setup succeeds or throws, so awaitReady returns
   * in both cases.
   */
  public Semaphore readySignal = new Semaphore(0);

  /**
   * recording gates readInputFrames; finishing makes the loop drain output instead of waiting for
   * frames.
   */
  public boolean recording = false;
  /**
   * When true, the codec gets byte buffers in YUV420 semi-planar format and no input surface is
   * created.
   */
  public boolean surfaceInput = false;
  public boolean finishing = false;

  public float scale = 0.f;

  public Bitmap lastBitmap = null;
  public boolean recycleBitmap = true;

  public EncoderThread(String name) {
    super(name);
  }

  public EncoderThread(String name, int w, int h) {
    super(name);
    this.width = w;
    this.height = h;
    this.frameWidth = w;
    this.frameHeight = h;
  }

  /**
   * Bitrate scales with frame rate and pixel count and is rounded up: at 25 fps, factor 0.5 and
   * 640x480 this gives 25 * 0.5 * 307200 = 3,840,000. Call it after size and frame rate are set.
   */
  public EncoderThread setBitrateFactor(float factor) {
    this.bitrate = (int) Math.ceil(frameRate * factor * (frameWidth * frameHeight));
    return this;
  }

  public void onInputBuffer(MediaCodec codec, int bufferId) {
    // no-op by default
  }

  /**
   * The rate is written into the codec format and used for frame timing when the thread starts, so
   * it is fixed from then on.
   */
  public EncoderThread setFrameRate(float fps) {
    if(codec != null)
      throw new IllegalStateException(
          "The `FrameRate` can only be set before the encoder was set up, which happens in `.start()`");
    this.frameRate = fps;
    return this;
  }

  /**
   * Runs first in run(): it resets the counters, creates the codec and muxer, routes callbacks,
   * then configures and starts the codec.
   */
  public final synchronized void setupEncoder() throws IOException {
    inputFrameCount = 0;
    outputFrameCount = 0;
    // If creating the preferred codec throws, the error is logged and codec stays unset, so the
    // base encoder below is tried; a failure there propagates to run().
    EncoderSelector.EncoderProfile profile =
        EncoderSelector.selectBestEncoder(frameWidth, frameHeight, bitrate);
    try {
      codec = MediaCodec.createByCodecName(profile.codecInfo.getName());
    } catch (Exception e) {
      AppUtils.logWarning("MPEnc",
          "setupEncoder failed creating encoder: " + profile.codecInfo.getName() + " Error: " + e
              .getMessage());
    }
    if(codec == null) {
      profile = EncoderSelector.selectEncoder(frameWidth, frameHeight, bitrate);
      codec = MediaCodec.createByCodecName(profile.codecInfo.getName());
      AppUtils.logWarning("MPEnc",
          "setupEncoder fallback to base encoder succeeded: " + profile.codecInfo.getName());
    }
    MediaFormat format = profile.format;
    // Byte buffer input uses a YUV layout; otherwise the codec reads from a surface created after
    // configure.
    if(surfaceInput) {
      format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
          MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
    } else {
      format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
          MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    }
    // The color range and standard keys exist only from API 24.
    if(Build.VERSION.SDK_INT >= 24) {
      format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_FULL);
      format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT601_PAL);
    }
    format.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

    if(outputFile == null)
      throw new IllegalStateException(
          "The target file must be set before starting the encoder thread");

    // Throws IOException if the file cannot be opened; run() catches and logs it.
    muxer = new MediaMuxer(outputFile.getAbsolutePath(),
        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

    // From API 23, callbacks are posted to a dedicated looper so that muxing does not run on this
    // thread.
    if(Build.VERSION.SDK_INT >= 23) {
      muxerThread = new HandlerThread("MuxerThread");
      muxerThread.start();
      Handler muxerHandler = new Handler(muxerThread.getLooper());
      codec.setCallback(codecCallback, muxerHandler);
    } else {
      codec.setCallback(codecCallback);
    }
    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    // createInputSurface has to come after configure and before start.
    if(!surfaceInput) {
      inputSurface = codec.createInputSurface();
    }
    codec.start();
  }

  /**
   * Stops the codec before releasing its surface and itself, then stops the muxer. Each half
   * catches its own errors, so the second half still runs if the first fails.
   */
  public void teardown() {
    try {
      if(codec != null) {
        codec.stop();
        if(inputSurface != null) {
          inputSurface.release();
        }
        codec.release();
        codec = null;
      }
    } catch (Exception e) {
      AppUtils.logException("MPEnc", "Teardown of the encoder failed unexpectedly", e);
    }

    try {
      stopMuxer();
      if(muxerThread != null) {
        muxerThread.quitSafely();
      }
    } catch (Exception e) {
      AppUtils.logException("MPEnc", "Teardown was failing unexpectedly", e);
    } finally {
      // just to make sure that nothing is waiting for this object
      synchronized (lock) {
        // Wakes flush(); the loop stops calling notifyAll once stopRequested is set, so flush
        // waits until this point.
        lock.notifyAll();
      }
    }
  }

  /**
   * MediaMuxer.stop throws on a muxer that never started, so it is called only after a track was
   * added. Release always runs and the field is cleared, which makes repeated calls no-ops.
   */
  public final void stopMuxer() {
    if(muxer != null) {
      try {
        if(muxerStarted) {
          muxer.stop();
        }
      } catch (IllegalStateException e) {
        Log.e("MPEnc", "Error: " + e.getMessage());
      }

      try {
        muxer.release();
      } catch (IllegalStateException e) {
        Log.e("MPEnc", "Error: " + e.getMessage());
      }
      muxer = null;
      muxerStarted = false;
    }
  }

  public MediaCodec.Callback codecCallback = new MediaCodec.Callback() {

    // Adds the single video track and starts the muxer; a null argument means the codec's current
    // output format is used.
    public final void onFormatReady(MediaFormat newFormat) {
      if(newFormat == null) {
        trackIndex = muxer.addTrack(codec.getOutputFormat());
      } else {
        trackIndex = muxer.addTrack(newFormat);
      }
      muxer.start();
      muxerStarted = true;
    }

    @Override public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
      onInputBuffer(mediaCodec, index);
      Log.d("MPEnc", "input buffer " + index);
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo info) {
      Log.d("MPEnc", "output buffer available " + index);
      // If a buffer arrives before onOutputFormatChanged, the muxer is started here from the
      // codec's output format, so the sample is not dropped.
      if(!muxerStarted) {
        if(muxer != null) {
          onFormatReady(null);
        } else {
          AppUtils.logWarning("MPEnc",
              "Got output buffer with id " + index + " and size " + info.size
                  + ", but muxer is not setup yet.");
        }
      }
      // Empty buffers, such as a bare end-of-stream buffer, are not written; a frame is counted
      // once per new presentation time.
      if(info.size > 0 && muxerStarted) {
        if(info.presentationTimeUs != lastPresentationUs) {
          lastPresentationUs = info.presentationTimeUs;
          outputFrameCount++;
        }
        ByteBuffer buffer = codec.getOutputBuffer(index);
        if(buffer != null) {
          try {
            muxer.writeSampleData(trackIndex, buffer, info);
          } catch (Exception e) {
            AppUtils.logError("MPEnc", "MediaMuxer error: " + e.getMessage());
            e.printStackTrace();
          }
        } else {
          AppUtils.logError("MPEnc", "Got a null buffer from the mediacoder, not writing frame.");
        }
      }

      // This flag ends the draining that run() and stopRecording wait for.
      if((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
        outputEnded = true;
      }
      // The buffer is handed back whether or not it was written, so the codec keeps free output
      // buffers.
      try {
        codec.releaseOutputBuffer(index, false);
      } catch (Exception e) {
        AppUtils.logError("MPEnc", "MediaCodec error: " + e.getMessage());
        e.printStackTrace();
      }
    }

    @Override
    public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
      AppUtils.logError("MPEnc",
          Build.VERSION.SDK_INT >= 23 ? "MediaCodec error code " + e.getErrorCode()
                                          + " call Jack Bauer and tell him: " + e.getMessage()
              : "MediaCodec error: " + e.getMessage());
      // No end of stream follows a codec error, so the output counts as ended.
      outputEnded = true;
    }

    // Starts the muxer on the first format; a later change, or one after the muxer is gone, is
    // only logged.
    @Override public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
      if(!muxerStarted && muxer != null) {
        onFormatReady(mediaFormat);
      } else {
        AppUtils.logError("MPEnc", "Output format set without muxer setup");
      }
    }
  };

  /**
   * Ends the run loop and blocks until teardown has finished; returns at once when the thread is
   * not running.
   */
  public void flush() {
    if(!running)
      return;
    synchronized (lock) {
      stopRequested = true;
      lock.notifyAll();
      try {
        // wait() releases lock so the loop can see stopRequested; the notifyAll in teardown ends
        // the wait.
        if(running)
          lock.wait();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Feeds queued frames to the codec and returns how many were fed; run() calls it under lock,
   * only while recording.
   */
  public abstract int readInputFrames();

  public abstract void prepareFrames();

  /**
   * In surface mode the codec is told directly that input has ended; subclasses override this for
   * byte buffer mode.
   */
  public void signalEndOfStream() {
    if(!surfaceInput) {
      try {
        codec.signalEndOfInputStream();
      } catch (IllegalStateException e) {
        AppUtils.logException("MPEnc", "IllegalStateException at the end of the stream", e);
      }
    }
  }

  /**
   * Throws unless run() has finished setup, so awaitReady comes first.
   */
  public void startRecording() {
    if(outputFile == null)
      throw new IllegalStateException("`toFile` has to be called first.");
    if(!running)
      throw new IllegalStateException("Encoder is not valid");
    recording = true;
  }

  /**
   * Ends recording and blocks until the loop has drained the codec output and stopped the muxer,
   * or has found that nothing was recorded.
   */
  public void stopRecording() {
    if(!running)
      return;
    synchronized (lock) {
      recording = false;
      finishing = true;
      lock.notifyAll();
      try {
        if(running)
          lock.wait();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public abstract void waitForFrame() throws InterruptedException;

  /**
   * Blocks until run() has finished setup or failed.
   */
  public void awaitReady() {
    try {
      readySignal.acquire();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void run() {
    try {
      setupEncoder();
      prepareFrames();
      running = true;
      readySignal.release();
      while (!stopRequested) {
        boolean endNow;
        synchronized (lock) {
          // Wait for a frame
          if(finishing) {
            // While finishing, each pass waits 20 ms for the end-of-stream buffer instead of
            // waiting for a frame.
            if(!outputEnded) {
              try {
                Thread.sleep(20);
              } catch (InterruptedException ignored) {
                AppUtils.logWarning("MPEnc",
                    "Interrupted while dreaming of incoming output buffers, what a nerve");
              }
            }
          } else {
            waitForFrame();
          }

          int frameCount = 0;
          // Frames are read only while recording and not ending, so nothing new is queued after
          // end of stream.
          if(!stopRequested && !finishing && recording) {
            frameCount = readInputFrames();
            inputFrameCount += frameCount;
          }

          // A recording ends when finishing is set, or when a stop arrives while recording is
          // still set; the second case is logged as abnormal.
          endNow = (stopRequested && recording) || finishing;
          if(endNow && recording) {
            AppUtils.logError("MPEnc", "Terminated recording without a prior 'stopRecording'.");
            recording = false;
          }

          // End of stream goes to the codec only if it got at least one frame; with none there is
          // no output to wait for, so both flags are set at once.
          if(inputFrameCount > 0) {
            if(endNow) {
              if(!eosSent) {
                signalEndOfStream();
                eosSent = true;
              }
              if(outputEnded) {
                stopMuxer();
                // Once stopRequested is set, teardown wakes flush instead, after the codec is
                // released.
                if(!stopRequested) {
                  lock.notifyAll(); // wake up the waiting callers
                }
              }
            }
          } else {
            if(endNow) {
              eosSent = true;
              outputEnded = true;
              if(!stopRequested) {
                lock.notifyAll();
              }
            }
          }
        }
        // Sleeping outside the lock lets flush and stopRecording enter it between passes.
        Thread.sleep(1);
      }
    } catch (Exception e) {
      AppUtils.logException("MPEnc", "inputFrames: " + inputFrameCount, e);
      e.printStackTrace();
      // Lets awaitReady return when setup throws.
      readySignal.release(); // unblock awaitReady()
    }
    running = false;
    recording = false;

    try {
      // If end of stream was sent but not yet seen in the output, this waits in 20 ms steps so
      // pending samples reach the muxer before teardown.
      while (eosSent && !outputEnded) {
        Thread.sleep(20);
      }
    } catch (InterruptedException e) {
      AppUtils
          .logError("MPEnc", "Someone is quite impatient and interrupting me while flushing the buffers");
    }

    lastPresentationUs = -1;
    finishing = false;
    eosSent = false;
    outputEnded = false;

    teardown();
  }

  /**
   * Checks the output file on the caller's thread, so the error is raised there and not inside
   * run().
   */
  @Override public synchronized void start() {
    if(outputFile == null)
      throw new IllegalStateException(
          "The target file must be set before starting the encoder thread");
    super.start();
  }
}
