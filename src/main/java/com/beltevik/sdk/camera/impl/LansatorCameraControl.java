/*
 * Feeds camera2 preview images into a frame pipeline by pairing each image with the CaptureResult
 * that carries the same sensor timestamp. Images and results arrive on separate callbacks.
 * Whichever arrives first waits in frameQueue or captureResultQueue, and older unmatched entries
 * are dropped. A matched pair goes to processFrame, which fills a pooled LansatorCameraFrame and
 * enqueues a task on the GL command thread that hands the frame to the FrameHandler and the
 * listener. The expected order of calls is: construct, optionally configureSize, then
 * attachSurfacesToList, then onSessionConfigured to supply the session and handler, and finally
 * closeResources to tear everything down. The shared lock object guards the session and reader
 * state across the callback threads and outside callers.
 */
package com.beltevik.sdk.camera.impl;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import app.camera2.TargetResolution;
import app.camera.capture.CameraConfHandler;
import app.camera.capture.CameraProfile;
import app.camera.capture.CaptureController;
import app.camera.capture.SensorMonitor;
import app.camera.capture.SizeAreaComparator;
import app.camera.impl.FrameReleaseTask;
import app.capture.model.CaptureConfig;
import app.sdk.capture.core.frame.CameraFramePool;
import app.lansator.core.ImageSize;
import app.lansator.core.ar.FrameHandler;
import app.lansator.core.ar.FrameListener;
import app.lansator.core.ar.PipelineHost;
import app.lansator.core.ar.Reporter;
import app.gl.GlCommandThread;
import app.media2.OrientationUtils;
import app.sdk.capture.ext.simple.event.CameraEvent;
import app.util2.StringUtil;

import com.beltevik.sdk.ar.impl.ARAndroidFrameModel;
import com.beltevik.sdk.common.ext.LansatorCameraFrame;
import com.beltevik.sdk.ext.simplefyusecamera.SimpleLansatorCamera;

import app.util.AppUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LansatorCameraControl implements Reporter, CameraConfHandler.ResultCallback {
   private static final String TAG = "LansatorCameraControl";

   /**
    * Frames go out through enqueue. When enqueue returns false the task was not accepted, and the
    * code that called it releases the frame.
    */
   public GlCommandThread taskQueue;
   public FrameHandler frameProcessor;
   public ImageReader imageReader;
   public CameraCaptureSession captureSession;
   public Handler handler;

   public Surface imageSurface;
   public ImageReader depthReader;
   public Surface depthSurface;
   public CameraProfile cameraCaps;
   public CaptureController depthImageSession;
   /**
    * Decides whether attachSurfacesToList builds a new still-capture CaptureController;
    * depthAllowed separately gates the depth ImageReader.
    */
   public boolean depthEnabled = false;
   public CaptureRequest.Builder requestBuilder;
   public com.beltevik.sdk.camera.impl.LansatorCameraControl.Listener listener;
   public int lensFacing;
   public int sensorOrientation;
   /**
    * When true, images are processed immediately instead of waiting for a result with an equal
    * timestamp.
    */
   public boolean withoutCaptureResult = false;
   public final Object lock = new Object();
   public FrameListener frameListener;
   public SensorMonitor motionManager;
   public boolean depthAllowed = false;
   public CameraCharacteristics characteristics;
   public Size previewSize;
   /**
    * Images still held from imageReader while they wait for their result. Every held image counts
    * against the reader's maxImages, so a long wait can make acquireLatestImage throw
    * IllegalStateException.
    */
   public final ConcurrentLinkedQueue<Image> frameQueue;
   public final ConcurrentLinkedQueue<CaptureResult> captureResultQueue;
   public ImageReader.OnImageAvailableListener imageListener;
   public ImageReader.OnImageAvailableListener depthListener;
   public PipelineHost deviceRotation;
   /**
    * Static, so every instance shares it. It is read only when ensureImageReader creates the
    * reader, which means a value that configureSize changes later does not affect a reader that
    * already exists.
    */
   public static int FRAME_QUEUE_SIZE = 2;

   public LansatorCameraControl(CameraCharacteristics characteristics, CaptureRequest.Builder requestBuilder, GlCommandThread queue, SensorMonitor motionManager) {
      this.frameQueue = new ConcurrentLinkedQueue<>();
      this.captureResultQueue = new ConcurrentLinkedQueue<>();
      this.imageListener = new ImageReader.OnImageAvailableListener() {
         public void onImageAvailable(ImageReader reader) {
            synchronized (LansatorCameraControl.this.lock) {
               Image image;
               try {
                  image = reader.acquireLatestImage();
               } catch (IllegalStateException e) {
                  AppUtils.warn(TAG, "Too many images acquired");
                  return;
               } catch (RuntimeException e) {
                  AppUtils.error(TAG, "Some unexpected issue occurred, skip this frame", e);
                  return;
               }

               if (image != null) {
                  long timestamp = image.getTimestamp();

                  CaptureResult result;
                  // Discards results older than this image until the head is at or after the
                  // image's timestamp. Example: with queued results at 100, 200 and 300 and an
                  // image at 200, only 100 is removed and 200 stays at the head.
                  for(result = LansatorCameraControl.this.captureResultQueue.peek(); result != null && result.get(CaptureResult.SENSOR_TIMESTAMP) < timestamp; result = LansatorCameraControl.this.captureResultQueue.peek()) {
                     LansatorCameraControl.this.captureResultQueue.poll();
                  }

                  // With the bypass flag set, the head result is consumed and passed on whatever
                  // its timestamp, and it may be null. The image is not closed here because
                  // processFrame closes it on every path.
                  if (LansatorCameraControl.this.withoutCaptureResult || result != null && result.get(CaptureResult.SENSOR_TIMESTAMP) == timestamp) {
                     LansatorCameraControl.this.captureResultQueue.poll();
                     LansatorCameraControl.this.processFrame(image, result);
                     return;
                  }

                  // With no matching result yet, the image stays acquired until onResult matches
                  // or drops it, or closeResources closes it.
                  LansatorCameraControl.this.frameQueue.add(image);
               }
            }
         }
      };
      this.depthListener = new ImageReader.OnImageAvailableListener() {
         public void onImageAvailable(ImageReader reader) {
            Image image;
            try {
               image = reader.acquireLatestImage();
            } catch (IllegalStateException e) {
               AppUtils.warn(TAG, "Too many images acquired");
               return;
            } catch (RuntimeException e) {
               AppUtils.error(TAG, "Some unexpected issue occurred, skip this frame", e);
               return;
            }

            if (image != null) {
               // The depth path drops images while there is no session or frame listener, closing
               // them so the single reader slot is freed.
               if (LansatorCameraControl.this.captureSession == null) {
                  image.close();
               } else if (LansatorCameraControl.this.frameListener == null) {
                  image.close();
               } else {
                  final LansatorCameraFrame cameraFrame = CameraFramePool.getInstance().acquireFrame();
                  if (cameraFrame == null) {
                     AppUtils.debug(TAG, "Drop depth image, as no image is available in the pool.");
                     image.close();
                  } else {
                     // Any lensFacing other than 0 sets the back-camera flag; the constructor
                     // defaults a missing value to 1.
                     cameraFrame.setBackcamera(LansatorCameraControl.this.lensFacing != 0);
                     cameraFrame.setCameraSensorOrientation(LansatorCameraControl.this.sensorOrientation);
                     cameraFrame.setMotionManager(LansatorCameraControl.this.motionManager);
                     // Without a rotation source the orientation falls back to 1; otherwise it is
                     // derived from 90 and the source's pending count.
                     cameraFrame.setOrientation(LansatorCameraControl.this.deviceRotation != null ? OrientationUtils.getCameraRotation(90, LansatorCameraControl.this.deviceRotation.getPendingCount()) : 1);
                     cameraFrame.setImage(image.getTimestamp(), image.getPlanes()[0].getBuffer(), image.getWidth(), image.getHeight());
                     // The image is closed right after its first plane's buffer is handed to the
                     // frame, returning the slot to the reader.
                     image.close();
                     // The retain balances the hand-off: if the queue rejects the task, the
                     // release below undoes the retain, and otherwise the frame goes to
                     // FrameReleaseTask.
                     cameraFrame.retain();
                     if (!LansatorCameraControl.this.taskQueue.enqueue(new FrameReleaseTask(this, cameraFrame))) {
                        cameraFrame.release();
                     }

                  }
               }
            }
         }
      };
      // selectedSize and previewSize both start from the profile's default target, so they stay
      // consistent until configureSize changes them.
      this.selectedSize = (this.cameraCaps = new CameraProfile(characteristics)).chooseDefaultTarget();
      Size sz = this.cameraCaps.getSize(selectedSize);
      requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 4);
      this.previewSize = sz;
      this.characteristics = characteristics;
      this.requestBuilder = requestBuilder;
      this.taskQueue = queue;
      this.motionManager = motionManager;
      Integer lF = characteristics.get(CameraCharacteristics.LENS_FACING);
      // A camera that reports no LENS_FACING is treated as facing 1.
      this.lensFacing = lF != null ? lF : 1;
      Integer so = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
      this.sensorOrientation = OrientationUtils.getRotationForAngle(so);
   }

   /**
    * Creates any missing readers and appends their surfaces for session creation. Once this has
    * run, imageReader is non-null, so configureSize throws from then on.
    */
   public void attachSurfacesToList(List<Surface> targetList) {
      this.ensureImageReader();
      targetList.add(this.imageSurface);
      // A depth surface is added only if ensureDepthReader created one, which requires API 23 or
      // later and depthAllowed.
      this.ensureDepthReader();
      if (this.depthSurface != null) {
         targetList.add(this.depthSurface);
      }

      // Each call with depthEnabled builds a fresh CaptureController and releases the previous
      // controller's reader and surface, so repeated calls do not leak readers.
      if (this.depthEnabled) {
         CaptureController previous = this.depthImageSession;
         CaptureController session = this.depthImageSession = new CaptureController();
         if (this.deviceRotation != null) {
            session.deviceRotation = this.deviceRotation;
         }

         // Still capture reader: RAW when requested and supported by the camera, JPEG otherwise
         if (previous != null && previous.imageReader != null) {
            previous.imageReader.close();
         }

         if (previous != null && previous.surface != null) {
            previous.surface.release();
         }

         session.characteristics = this.characteristics;
         Integer orientation = this.characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
         // A missing sensor orientation defaults to 90 on the still-capture controller.
         session.sensorOrientation = orientation != null ? orientation : 90;
         Surface depth = null;
         // Outside raw mode the camera counts as supported. In raw mode a specific value must
         // appear among REQUEST_AVAILABLE_CAPABILITIES, otherwise no still-capture surface is
         // created.
         boolean supported = true;
         if (session.useRawCapture) {
            supported = false;
            int[] capabilities = session.characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            if (capabilities != null) {
               for (int capability : capabilities) {
                  if (capability == 3) {
                     supported = true;
                     break;
                  }
               }
            }
         }

         if (supported) {
            StreamConfigurationMap map = session.characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
               int format = session.useRawCapture ? 32 : 256;
               // The largest-area size left after filterSizes is chosen. If filterSizes leaves no
               // sizes, Collections.max throws NoSuchElementException. The reader holds a single
               // image.
               List<Size> sizes = session.filterSizes(Arrays.asList(map.getOutputSizes(format)));
               Size size = Collections.max(sizes, new SizeAreaComparator());
               session.imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), format, 1);
               session.imageReader.setOnImageAvailableListener(session.imageListener, this.handler);
               if (session.surface != null) {
                  session.surface.release();
               }

               depth = session.imageReader.getSurface();
               session.surface = depth;
            }
         }

         // Nothing is appended when support or the stream configuration map was missing.
         if (depth != null) {
            targetList.add(depth);
         }
      }

   }

   /**
    * Detaches only the depth listener, then drops the newest pending preview image. The preview
    * listener stays registered.
    */
   @Override
   public void report(String tag) {
      synchronized (this.lock) {
         if (this.depthReader != null) {
            this.depthReader.setOnImageAvailableListener(null, null);
         }
      }

      this.discardLatestImage();
   }

   public void setWithoutCaptureResult(boolean withoutCaptureResult) {
      if (withoutCaptureResult) {
         AppUtils.warn(TAG, "Note that `withoutCaptureResult` was activated!");
      }

      this.withoutCaptureResult = withoutCaptureResult;
   }

   @Override
   public void onResult(CaptureResult result) {
      Long time = result.get(CaptureResult.SENSOR_TIMESTAMP);
      // Results without a sensor timestamp are ignored entirely and never queued.
      if (time != null) {
         Image image = this.frameQueue.peek();

         long imageTime;
         // Closes and removes queued images older than this result. If getTimestamp throws,
         // imageTime stays -1, so the image counts as older than any non-negative result time and
         // is discarded.
         while(true) {
            imageTime = -1L;
            if (image == null) {
               break;
            }

            try {
               imageTime = image.getTimestamp();
            } catch (Exception e) {
            }

            if (imageTime >= time) {
               break;
            }

            this.frameQueue.poll();

            try {
               image.close();
            } catch (Exception e) {
            }

            image = this.frameQueue.peek();
         }

         if (image != null) {
            imageTime = -1L;

            try {
               imageTime = image.getTimestamp();
            } catch (Exception e) {
            }

            // Only an exact timestamp match is processed. Otherwise the result is queued even when
            // a newer image is waiting. Example: with image 300 queued and result 200 arriving,
            // the image is kept and 200 is queued, and the image listener later drops 200 as
            // older.
            if (imageTime == time) {
               this.frameQueue.poll();
               this.processFrame(image, result);
               return;
            }
         }

         this.captureResultQueue.add(result);
      }
   }

   /**
    * After this, processFrame closes every image it receives and discardLatestImage does nothing.
    */
   public void detachSession() {
      synchronized (this.lock) {
         this.captureSession = null;
      }

   }

   /**
    * Takes ownership of an acquired image and closes it on every path. The result may be null, in
    * which case exposure, ISO, skew and field of view are left unset.
    */
   public final void processFrame(final Image image, final CaptureResult result) {
      if (this.captureResultQueue.size() > 0) {
         Log.i(TAG, StringUtil.newBuilder("CaptureResultQueue size > 0 right now, not problematic if it settles to 0 again: ").append(this.captureResultQueue.size()).toString());
      }

      if (this.frameQueue.size() > 0) {
         Log.i(TAG, StringUtil.newBuilder("FrameQueue size > 0 right now, not problematic if it settles to 0 again: ").append(this.frameQueue.size()).toString());
      }

      // With no session or no frame processor, the image is dropped.
      if (this.captureSession == null) {
         image.close();
      } else if (this.frameProcessor == null) {
         image.close();
      } else {
         final LansatorCameraFrame cameraFrame = CameraFramePool.getInstance().acquireFrame();
         if (cameraFrame == null) {
            AppUtils.debug(TAG, "Drop image, as no image is available in the pool.");
            image.close();
         } else {
            cameraFrame.setCameraSensorOrientation(this.sensorOrientation);
            cameraFrame.setBackcamera(this.lensFacing != 0);
            cameraFrame.setMotionManager(this.motionManager);
            cameraFrame.setOrientation(this.deviceRotation != null ? OrientationUtils.getCameraRotation(90, this.deviceRotation.getPendingCount()) : 1);
            cameraFrame.setImage(image.getTimestamp(), image);
            image.close();
            // The retain is balanced by exactly one release: inside the task when it runs, or
            // below when enqueue rejects it.
            cameraFrame.retain();
            if (result != null) {
               Long exposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
               if (exposure != null) {
                  // SENSOR_EXPOSURE_TIME is in nanoseconds, so dividing by 1e9 gives seconds. For
                  // example, 10,000,000 ns becomes 0.01 s.
                  cameraFrame.setExposure(exposure / 1.0E9D);
               }

               Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
               if (iso != null) {
                  cameraFrame.setIso(iso);
               }

               Long shutterSkew = result.get(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW);
               if (shutterSkew != null) {
                  cameraFrame.setRollingShutterSkew(shutterSkew / 1.0E9D);
               }

               SizeF size = this.characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
               Float focal = result.get(CaptureResult.LENS_FOCAL_LENGTH);
               if (focal != null && size != null) {
                  // Horizontal field of view in radians is 2·atan(sensorWidth/2/focalLength), with
                  // both values in millimetres. For example, a 6.4 mm width and 4 mm focal length
                  // give 2·atan(0.8) ≈ 1.349 rad.
                  cameraFrame.setHorizontalFieldOfView(Math.atan(size.getWidth() / 2.0D / focal.floatValue()) * 2.0D);
               }
            }

            // Runs on the GL command thread. When handleFrame returns true, the frame model is
            // deleted here.
            if (!this.taskQueue.enqueue(new GlCommandThread.GlCommandTask() {
               @Override
               public void execute() {
                  ARAndroidFrameModel frameModel = new ARAndroidFrameModel(cameraFrame.getNativeImage(), null);
                  if (LansatorCameraControl.this.frameProcessor.handleFrame(frameModel, -1L)) {
                     frameModel.delete();
                  }

                  // The listener is cast to SimpleLansatorCamera.CameraBridge, so any other
                  // Listener implementation throws ClassCastException at this point.
                  if (LansatorCameraControl.this.listener != null) {
                     ((SimpleLansatorCamera.CameraBridge)LansatorCameraControl.this.listener).outer.dispatch(CameraEvent.FRAME, cameraFrame, ((SimpleLansatorCamera.CameraBridge)LansatorCameraControl.this.listener).outer.camera.getRotation());
                  }

                  cameraFrame.release();
               }
            })) {
               cameraFrame.release();
            }

         }
      }
   }

   public void setFrameProcessor(FrameHandler processor) {
      this.frameProcessor = processor;
   }

   /**
    * Idempotent. The reader is sized to previewSize with FRAME_QUEUE_SIZE as its maxImages. Its
    * surface is added as a target on requestBuilder, so requests built from that builder write
    * into this reader.
    */
   public final synchronized void ensureImageReader() {
      if (this.imageReader == null) {
         synchronized (this.lock) {
            this.imageReader = ImageReader.newInstance(this.previewSize.getWidth(), this.previewSize.getHeight(), 35, FRAME_QUEUE_SIZE);
            this.imageReader.setOnImageAvailableListener(this.imageListener, this.handler);
            this.imageSurface = this.imageReader.getSurface();
            this.requestBuilder.addTarget(this.imageSurface);
         }
      }

   }

   public void setListener(com.beltevik.sdk.camera.impl.LansatorCameraControl.Listener listener) {
      this.listener = listener;
   }

   /**
    * The depth reader holds only one image, so its listener must close each image before the next
    * can be acquired.
    */
   public final synchronized void ensureDepthReader() {
      if (Build.VERSION.SDK_INT >= 23 && this.depthAllowed && this.depthReader == null) {
         synchronized (this.lock) {
            this.depthReader = ImageReader.newInstance(this.previewSize.getWidth(), this.previewSize.getHeight(), 1144402265, 1);
            this.depthReader.setOnImageAvailableListener(this.depthListener, this.handler);
            this.depthSurface = this.depthReader.getSurface();
            this.requestBuilder.addTarget(this.depthSurface);
         }
      }

   }

   public void setDepthEnabled(boolean enable) {
      this.depthEnabled = enable;
   }

   /**
    * Requires a configured session and otherwise throws IllegalStateException. It also expects
    * imageReader to exist already, so attachSurfacesToList must have run. It re-registers both
    * listeners on the current handler and then drops the newest pending image.
    */
   @Override
   public void close() {
      synchronized (this.lock) {
         if (this.captureSession == null) {
            throw new IllegalStateException("Please call startRecording() before to() method");
         }
      }

      this.imageReader.setOnImageAvailableListener(this.imageListener, this.handler);
      if (this.depthReader != null) {
         this.depthReader.setOnImageAvailableListener(this.depthListener, this.handler);
      }

      synchronized (this.lock) {
         this.discardLatestImage();
      }
   }

   public void setDepthAllowed(boolean allow) {
      this.depthAllowed = allow;
   }

   /**
    * acquireLatestImage closes all older queued images and returns the newest, which is closed
    * here, so the reader is left with no pending images. It does nothing until both a session and
    * a reader exist. The lock is reentrant, so callers that already hold it can call this.
    */
   public void discardLatestImage() {
      synchronized (this.lock) {
         if (this.captureSession != null && this.imageReader != null) {
            try {
               Image image = this.imageReader.acquireLatestImage();
               if (image != null) {
                  image.close();
               }
            } catch (IllegalStateException e) {
               AppUtils.warn(TAG, "Too many images acquired");
            }
         }

      }
   }

   /**
    * Reflects selectedSize and previewSize as they stand at the time of the call.
    */
   public CaptureConfig createCaptureConfig() {
      ImageSize isize = new ImageSize(this.previewSize);
      Range<Integer> fpsRange = CameraProfile.chooseFpsRange(this.characteristics);
      return new CaptureConfig(2, this.selectedSize, isize, this.sensorOrientation, this.lensFacing, fpsRange);
   }

   /**
    * The rotation is also pushed to the current still-capture controller; controllers built later
    * copy it in attachSurfacesToList.
    */
   public void setDeviceRotation(PipelineHost rotation) {
      this.deviceRotation = rotation;
      if (this.depthImageSession != null) {
         this.depthImageSession.deviceRotation = rotation;
      }

   }

   /**
    * Stores the session and the handler, discards any image left over from before, and
    * re-registers the preview listener so its callbacks run on this handler. The depth listener is
    * not re-registered here. Exceptions are printed, not rethrown.
    */
   public void onSessionConfigured(CameraCaptureSession session, Handler handler) {
      try {
         synchronized (this.lock) {
            this.captureSession = session;
            this.handler = handler;
            this.discardLatestImage();
            if (this.imageReader != null) {
               this.imageReader.setOnImageAvailableListener(this.imageListener, handler);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Stops repeating requests first so no new frames arrive. It discards the latest image while
    * captureSession is still set, because discardLatestImage needs a session, and only then clears
    * the session.
    */
   public void closeResources() {
      synchronized (this.lock) {
         try {
            if (this.captureSession != null) {
               this.captureSession.stopRepeating();
            }
         } catch (CameraAccessException e) {
            AppUtils.warn(TAG, "Camera exception: " + e.getMessage());
         } catch (IllegalStateException e) {
            AppUtils.warn(TAG, "Camera exception: " + e.getMessage());
         } finally {
            this.discardLatestImage();
            this.captureSession = null;
         }

         try {
            if (this.imageReader != null) {
               this.imageReader.close();
               this.imageReader = null;
            }

            if (this.imageSurface != null) {
               try {
                  // Removing the targets keeps requests built later from referencing released
                  // surfaces; a failure to remove is ignored.
                  this.requestBuilder.removeTarget(this.imageSurface);
               } catch (Exception e) {
               }

               this.imageSurface.release();
               this.imageSurface = null;
            }

            if (this.depthReader != null) {
               this.depthReader.close();
               this.depthReader = null;
            }

            if (this.depthSurface != null) {
               try {
                  this.requestBuilder.removeTarget(this.depthSurface);
               } catch (Exception e) {
               }

               this.depthSurface.release();
               this.depthSurface = null;
            }
         } catch (Exception e) {
            AppUtils.warn(TAG, "Closing ImageReaders exception: " + e.getMessage());
         }

         try {
            // Queued images are closed one by one, so no acquired image is left after teardown.
            this.captureResultQueue.clear();

            Image image;
            while((image = this.frameQueue.poll()) != null) {
               try {
                  image.close();
               } catch (Exception e) {
               }
            }
         } catch (Exception e) {
            AppUtils.warn(TAG, "Clearing queues exception: " + e.getMessage());
         }

      }
   }

   /**
    * Set by the constructor and by configureSize, and read by createCaptureConfig.
    */
   public TargetResolution selectedSize;

   /**
    * Must be called before attachSurfacesToList. An unsupported target leaves everything unchanged
    * and returns this.
    */
   public LansatorCameraControl configureSize(TargetResolution target) {
      if (this.imageReader != null) {
         throw new IllegalStateException("Calling this method is not allowed after `attachSurfacesToList` was called");
      } else if (!this.cameraCaps.supports(target)) {
         for (TargetResolution cand : this.cameraCaps.getSupportedTargets()) {
            StringUtil.newBuilder("-- ").append(cand.size.getWidth()).append("/").append(cand.size.getHeight()).toString();
         }

         return this;
      } else {
         // A target with the same width and height as the current preview changes nothing, not
         // even selectedSize. Otherwise the frame pool is resized and the static FRAME_QUEUE_SIZE
         // is recomputed from the new pool size, which affects readers that every instance creates
         // afterwards.
         if (this.previewSize.getWidth() != target.size.getWidth() || this.previewSize.getHeight() != target.size.getHeight()) {
            this.selectedSize = target;
            this.previewSize = this.cameraCaps.getSize(target);
            CameraFramePool.getInstance().updatePoolSize(this.previewSize.getWidth(), this.previewSize.getHeight());
            FRAME_QUEUE_SIZE = AppUtils.computeQueueSize(CameraFramePool.getInstance().poolSize, 2, 2);
            AppUtils.info(TAG, StringUtil.newBuilder("The FRAME_QUEUE_SIZE was set to: ").append(FRAME_QUEUE_SIZE).toString());
         }

         return this;
      }
   }

   /**
    * Carries no methods; processFrame casts any listener set here to
    * SimpleLansatorCamera.CameraBridge.
    */
   public interface Listener {
   }
}
