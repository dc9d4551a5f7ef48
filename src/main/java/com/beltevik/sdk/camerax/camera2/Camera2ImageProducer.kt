/*
 * Turns Camera2 ImageReader output into pooled frames and posts them to the event dispatcher.
 * activate() creates one ImageReader per capture output of a Camera2SessionConfig, adds each
 * reader's surface to the session config builder, and delivers image callbacks on a lazily started
 * background thread. processImage() copies the newest image into a frame from the shared pool,
 * tags it with camera and orientation data and posts it. onEvent() records device orientation and,
 * on capture start, emits a CameraMetaEvent per capture output, so activate() must have run first.
 * stop() closes readers and detaches their surfaces, and release() ends the reader thread.
 */
package com.beltevik.sdk.camerax.camera2

import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Range
import android.view.OrientationEventListener
import android.view.Surface
import app.lansator.core.LansatorFramePool
import app.lansator.core.ImageSize
import app.media2.OrientationUtils
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.EventListener
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.LensFacing
import com.beltevik.sdk.camerax.camera.SessionConfig
import com.beltevik.sdk.camerax.camera.findClosest
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.events.from
import com.beltevik.sdk.camerax.internal.sdk.events.CameraMetaEvent
import com.beltevik.sdk.camerax.internal.sdk.events.CaptureEvent
import com.beltevik.sdk.camerax.internal.sdk.events.DeviceOrientationEvent
import com.beltevik.sdk.camerax.internal.sdk.events.LansatorCameraFrameEvent
import com.beltevik.sdk.camerax.launchSend
import com.beltevik.sdk.camerax.postSend
import app.util.AppUtils

@Suppress("MemberVisibilityCanBePrivate")
class Camera2ImageProducer constructor(
    val eventDispatcher: Dispatcher<Event>,
    override val lifecycleController: LifecycleController,
    private val sessionConfigBuilder: Camera2SessionConfig.Builder,
    var cameraInfo: Camera2CameraInfo
) :
    LifecycleController.LifecycleKnower, EventListener {

    /**
     * Holds one reader per capture output; activate() only builds readers while this is empty, and
     * stop() clears it so activate() can run again.
     */
    private val imageReaders = mutableSetOf<ImageReader>()
    /**
     * Reader surfaces given to the session config builder; stop() uses them to find and detach the
     * matching output configs before releasing each surface.
     */
    private val outputSurfaces = mutableSetOf<Surface>()
    private var sessionConfig: Camera2SessionConfig? = null

    // Kept separately so release() can check whether the thread was ever started
    private val imageReaderThreadDelegate = lazy {
        HandlerThread("ImageProducerReaderThread").also { it.start() }
    }
    private val imageReaderThread by imageReaderThreadDelegate
    /**
     * First used when activate() registers a listener, which also creates and starts the reader
     * thread through the lazy delegate.
     */
    private val imageReaderHandler by lazy { Handler(imageReaderThread.looper) }

    /**
     * A null reader does nothing. acquireLatestImage() keeps only the newest queued image and
     * throws IllegalStateException when maxImages images are already held, so that frame is
     * skipped.
     */
    fun processImage(reader: ImageReader?, cameraId: String?) {
        reader?.let { imageReader ->
            val image: Image? = try {
                imageReader.acquireLatestImage()
            } catch (ise: IllegalStateException) {
                AppUtils.logWarning(
                    "Camera2ImageProducer",
                    "Too many images acquired"
                )
                return
            } catch (e: Exception) {
                AppUtils.logException(
                    "Camera2ImageProducer",
                    "Some unexpected issue occurred, skip this frame", e
                )
                return
            }

            // A null image, meaning none was queued, is ignored.
            image?.let {
                val timestamp = it.timestamp
                val frame = LansatorFramePool.getInstance().acquireFrame()
                // When the pool has no free frame, the image is still closed so its reader slot is
                // returned and later images can be acquired.
                if (frame == null) {
                    AppUtils.logError(
                        "Camera2ImageProducer",
                        "Drop image, as no image is available in the pool."
                    )
                    it.close()
                } else {
                    frame.cameraId = cameraId
                    frame.cameraSensorOrientation =
                        cameraInfo.getNormalizedCameraSensorOrientation()
                    frame.isBackcamera = (cameraInfo.lensFacing == LensFacing.BACK)
                    // Sensor orientation is treated as a count of quarter turns, so a value of 3
                    // becomes 270 degrees before it is combined with the device orientation; the
                    // !! throws if that value is null. Until a device orientation arrives, the
                    // frame gets 1.
                    frame.orientation =
                        if (deviceOrientation != OrientationEventListener.ORIENTATION_UNKNOWN) OrientationUtils.getCameraRotation(
                            frame.cameraSensorOrientation!! * 90,
                            deviceOrientation
                        ) else 1

                    // The Image is closed right after setImage(), so the frame cannot use it
                    // later; closing gives the buffer back to the reader.
                    frame.setImage(timestamp, it)
                    it.close()
                    // Adds a reference for the posted event; the callback handed to postSend()
                    // calls release() on that reference.
                    frame.retain()
                    eventDispatcher.postSend(LansatorCameraFrameEvent(frame).from(this::class.java)
                    ) { frame.release() }
                }
            }
        }
    }

    /**
     * Does nothing while readers already exist. Throws if the config is not a
     * Camera2SessionConfig, then rebuilds the builder's output list from the config's outputs.
     * Only outputs with captureOutput get a reader, so a config with two capture outputs and one
     * other output yields two readers and two builder entries.
     */
    fun activate(externalConfig: SessionConfig) {
        if (imageReaders.size == 0) {
            (externalConfig as? Camera2SessionConfig).let { it ->
                it ?: throw RuntimeException("Camera2 requires a Camera2SessionConfig")
                sessionConfig = it

                sessionConfigBuilder.outputConfigs.clear()
                it.outputConfigs.forEach { config ->
                    if (config.captureOutput) {
                        // A null match throws IllegalStateException. The pool is resized for every
                        // match, so with several capture outputs the last matched size is the one
                        // the pool keeps.
                        findClosest(cameraInfo, config.size)?.let { (size, resolution) ->
                            LansatorFramePool.getInstance().updatePoolSize(size.width, size.height)
                            // The reader uses the matched size, while the builder entry below
                            // records the requested config.size.
                            val reader: ImageReader = ImageReader.newInstance(
                                size.width, size.height,
                                config.captureOutputFormat, maxImages
                            )
                            reader.apply {
                                setOnImageAvailableListener(
                                    ImageReaderListener(
                                        config,
                                        this@Camera2ImageProducer
                                    ),
                                    imageReaderHandler
                                )
                            }

                            // Each builder entry carries exactly one surface, the one belonging to
                            // this reader.
                            reader.surface.let { surf ->
                                sessionConfigBuilder.outputConfigs.add(
                                    Camera2OutputConfig(config.physicalDeviceId).apply {
                                        this.size = config.size
                                        captureOutputFormat = config.captureOutputFormat
                                        surfaces.add(surf)
                                    })

                                imageReaders.add(reader)
                                outputSurfaces.add(surf)
                            }
                        } ?: throw IllegalStateException("Provided resolution is illegal")
                    }
                }
            }
        }
    }

    /**
     * Starts as unknown, so frames get orientation 1 until the first DeviceOrientationEvent.
     */
    private var deviceOrientation = OrientationEventListener.ORIENTATION_UNKNOWN

    override fun onEvent(event: Event) {
        when (event) {
            is DeviceOrientationEvent -> {
                deviceOrientation = event.deviceOrientation
            }
            is CaptureEvent.Start -> {
                // Sends one CameraMetaEvent per capture output. The image target falls back to the
                // output's own size when cameraInfo has no target resolution for it, and the FPS
                // range is null unless the stored value is a Range. Throws when activate() has not
                // set a session config.
                sessionConfig?.let { sc ->
                    sc.outputConfigs.forEach { oc ->
                        if (oc.captureOutput) {
                            oc.size.let {
                                val targetResolution =
                                    cameraInfo.targetResolutions[it] // This could be null
                                val imageTarget = targetResolution ?: it.size
                                launchSend(
                                    eventDispatcher, CameraMetaEvent(
                                        oc.physicalDeviceId,
                                        it,
                                        ImageSize(imageTarget),
                                        cameraInfo.getNormalizedCameraSensorOrientation(),
                                        cameraInfo.lensFacing.ordinal,
                                        sc.config.get()[CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE] as? Range<Int>
                                    )
                                )
                            }
                        }
                    }
                } ?: throw RuntimeException("The camera must be configured to use this")
            }
        }
    }

    /**
     * Checks the lazy delegate first, so calling release() without activate() does not create and
     * start a thread only to stop it. A failure is logged, not rethrown.
     */
    fun release() {
        try {
            if (imageReaderThreadDelegate.isInitialized()) {
                imageReaderThread.quitSafely()
            }
        } catch (e: Exception) {
            AppUtils.logWarning("Camera2ImageProducer", "Closing ImageReaderThread exception: ${e.message}")
        }

    }

    /**
     * Each reader is closed in its own try, so one failure does not stop the rest. A builder entry
     * holding only this surface is removed, otherwise only the surface is taken out. The pool is
     * then drained, and any failure in these steps is logged.
     */
    fun stop() {
        try {
            imageReaders.forEach { reader ->
                try {
                    reader.close()
                } catch (ignored: Exception) {
                }
            }
            imageReaders.clear()

            outputSurfaces.forEach { surf ->
                sessionConfigBuilder.outputConfigs.firstOrNull { oc -> oc.surfaces.contains(surf) }
                    ?.let {
                        if (it.surfaces.size <= 1) {
                            sessionConfigBuilder.outputConfigs.remove(it)
                        } else {
                            it.surfaces.remove(surf)
                        }
                    }

                sessionConfig?.outputConfigs?.forEach { it.surfaces.remove(surf) }
                surf.release()
            }
            outputSurfaces.clear()

            LansatorFramePool.getInstance().drainPool()
        } catch (e: Exception) {
            AppUtils.logWarning("Camera2ImageProducer", "Closing ImageReaders exception: ${e.message}")
        }
    }

    /**
     * Read when activate() creates a reader, so a change affects only readers created afterwards.
     */
    companion object {
        /**
         * The max number of images that will be retained for processing.
         */
        internal var maxImages = 2
    }
}
