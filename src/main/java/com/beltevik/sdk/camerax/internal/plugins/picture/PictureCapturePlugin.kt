/*
 * Captures one still JPEG into a file the caller chooses. setup records the lens facing and sensor
 * orientation, stops capture on the first output config and adds an inactive JPEG output config
 * whose surface comes from resolutionController. takePicture stores the target file and callbacks,
 * sends a still-capture request and starts a 5-second timeout. PictureCapture returns the bytes
 * and a timestamp through completeImageCapture, which cancels the timeout, writes the file
 * (rotated when needed), updates EXIF and reports success. Device orientation events keep
 * deviceOrientation current, and computeJpegRotation reads it through deviceRotation.
 */
package com.beltevik.sdk.camerax.internal.plugins.picture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.view.Surface
import androidx.lifecycle.Lifecycle
import app.util.AppUtils
import app.media2.OrientationUtils
import app.media2.exif.ExifEditor
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.camera.LensFacing
import com.beltevik.sdk.camerax.camera.OutputConfig
import com.beltevik.sdk.camerax.camera2.Camera2Config
import com.beltevik.sdk.camerax.camera2.Camera2OutputConfig
import com.beltevik.sdk.camerax.controls.PictureCaptureControl
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.sdk.events.CameraControlEvent
import com.beltevik.sdk.camerax.internal.sdk.events.DeviceOrientationEvent
import com.beltevik.sdk.camerax.plugins.BasePlugin
import com.beltevik.sdk.common.LansatorSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Plugin that captures a still JPEG picture into a file, rotating it to match the device orientation
 * and writing the EXIF data of the captured image.
 */
class PictureCapturePlugin(
    eventDispatcher: Dispatcher<Event>,
    lifecycleController: LifecycleController
) : BasePlugin(eventDispatcher, lifecycleController), PictureCaptureControl {

    /**
     * Reads and writes go through resolutionController, and setup copies the value into the output
     * config size at that moment.
     */
    override var captureResolution: ImageResolution
        get() = resolutionController.resolution
        set(value) {
            resolutionController.resolution = value
        }

    private var lensFacing: LensFacing = LensFacing.BACK
    private var sensorOrientation = 0
    /**
     * The value -1 means no orientation event has arrived yet, so deviceRotation falls back to
     * Surface.ROTATION_90.
     */
    private var deviceOrientation = -1
    private val configKey = "pictureConfig_${System.currentTimeMillis()}"
    /**
     * Passes completeImageCapture as the callback that receives the JPEG bytes, or null, plus a
     * timestamp in milliseconds.
     */
    private val resolutionController = PictureCapture(::completeImageCapture)

    /**
     * Each branch cancels the timeout job before calling a callback, so the 5-second error does
     * not also fire after this result.
     */
    private fun completeImageCapture(data: ByteArray?, timestampMillis: Long) {
        if (data == null) {
            captureJob?.cancel()
            AppUtils.logWarning(TAG, "File was not written as no data was received")
            errorCallback?.invoke()
            return
        }

        captureJob?.cancel()
        val targetFile = outputFile
        if (targetFile == null) {
            AppUtils.logWarning(TAG, "File was not written as no target file location was provided")
            errorCallback?.invoke()
            return
        }

        // For example, a back camera at ROTATION_0 gives 90, which takes the bitmap branch.
        val rotation = computeJpegRotation()
        // With no rotation the bytes are written unchanged, so the original EXIF stays and only
        // the date and Software tags are edited.
        if (rotation == 0) {
            FileOutputStream(targetFile).use { fos ->
                fos.write(data)
            }

            // Add exif data to the file
            val exifEditor = ExifEditor(targetFile.absolutePath)
            exifEditor.setDateModified(timestampMillis)
            // Appends " - " and the SDK version name to any existing Software value; with no such
            // tag the value starts with " - ".
            exifEditor.setAttribute(
                "Software",
                (exifEditor.getAttribute("Software") ?: "") + " - " + LansatorSDK.getVersionName()
            )
            exifEditor.save()
        } else {
            // We have to rotate the image and rewrite exif data etc so
            val bitmap: Bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
            val matrix = Matrix()
            matrix.setRotate(rotation.toFloat())

            // For 90 or 270 degrees the new bitmap has its width and height swapped.
            var rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            FileOutputStream(targetFile).use { fos ->
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            }

            // createBitmap can return its source, so the source is recycled only when it is a
            // separate object.
            if (bitmap != rotatedBitmap) bitmap.recycle()
            rotatedBitmap.recycle()

            // Add exif data to the file
            ByteArrayInputStream(data).use { baos ->
                val inExif = ExifEditor(baos)
                val exifEditor = ExifEditor(targetFile.absolutePath)
                inExif.getAttributesSnapshot().forEach {
                    exifEditor.setAttribute(it.key, it.value)
                }

                exifEditor.setDateModified(timestampMillis)
                exifEditor.setAttribute(
                    "Software",
                    (exifEditor.getAttribute("Software") ?: "") + " - " + LansatorSDK.getVersionName()
                )
                // The pixels are already rotated, so a copied orientation tag would make viewers
                // rotate the image a second time.
                exifEditor.setAttribute("Orientation", android.media.ExifInterface.ORIENTATION_NORMAL.toString())
                exifEditor.save()
            }
        }

        successCallback?.invoke(targetFile)
    }

    /**
     * Front lens: 0→90, 90→180, 180→270, anything else→0. Back lens: 0→90, 90→0, 180→270, anything
     * else→180.
     */
    private fun computeJpegRotation(): Int {
        return if (lensFacing == LensFacing.FRONT) {
            when (deviceRotation) {
                Surface.ROTATION_0 -> 90
                Surface.ROTATION_90 -> 180
                Surface.ROTATION_180 -> 270
                else -> 0
            }
        } else {
            when (deviceRotation) {
                Surface.ROTATION_0 -> 90
                Surface.ROTATION_90 -> 0
                Surface.ROTATION_180 -> 270
                else -> 180
            }
        }
    }

    private var outputFile: File? = null
    private var successCallback: ((File) -> Unit)? = null
    private var errorCallback: (() -> Unit)? = null
    private var captureJob: Job? = null

    /**
     * sensorOrientation is multiplied by 90 before it goes to OrientationUtils. With no
     * orientation yet, ROTATION_90 maps to 0 for back and 180 for front.
     */
    val deviceRotation: Int
        get() = if (deviceOrientation != -1) {
            OrientationUtils.getCameraRotation(sensorOrientation * 90, deviceOrientation)
        } else Surface.ROTATION_90

    fun setup(cameraInfo: CameraInfo, outputConfigurations: MutableSet<OutputConfig>) {
        sensorOrientation = cameraInfo.getNormalizedCameraSensorOrientation()
        lensFacing = cameraInfo.lensFacing
        // first() throws NoSuchElementException if the set is empty.
        outputConfigurations.first().captureOutput = false

        val surface = resolutionController.createSurface(cameraInfo)
        val outputConfig = Camera2OutputConfig()
        outputConfig.key = configKey
        outputConfig.captureOutput = false
        outputConfig.size = resolutionController.resolution
        outputConfig.captureOutputFormat = ImageFormat.JPEG
        outputConfig.surfaces.add(surface)
        // The config is added inactive and not as capture output; takePicture reaches its surface
        // through the request's own surface set.
        outputConfig.active = false
        outputConfigurations.add(outputConfig)
    }

    override fun onEvent(event: Event) {
        // Orientation is tracked only while videoRecordingEnabled is true, otherwise
        // deviceOrientation stays -1. Every event still reaches super.
        if (LansatorSDK.videoRecordingEnabled && event is DeviceOrientationEvent) {
            deviceOrientation = event.deviceOrientation
        }
        super.onEvent(event)
    }

    override fun destroy() {
        resolutionController.release()
        super.destroy()
    }

    @Suppress("MagicNumber")
    override fun takePicture(
        outputLocation: File,
        successCallback: ((File) -> Unit),
        errorCallback: (() -> Unit)?
    ) {
        val surface = resolutionController.surface
        // On this early failure the stored file, callbacks and any running timeout stay as they
        // were.
        if (!isAtLeast(Lifecycle.State.STARTED) || surface == null) {
            errorCallback?.invoke()
            return
        }

        outputFile = outputLocation
        this.successCallback = successCallback
        this.errorCallback = errorCallback
        // Still-capture template and intent, JPEG and thumbnail quality 100, high-quality noise
        // reduction, and zero shutter lag on API 26 and above.
        val cameraConfig = Camera2Config().apply {
            template = android.hardware.camera2.CameraDevice.TEMPLATE_STILL_CAPTURE
            put(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE)
            put(CaptureRequest.JPEG_QUALITY, 100.toByte())
            put(CaptureRequest.JPEG_THUMBNAIL_QUALITY, 100.toByte())
            put(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY)
            surfaces = mutableSetOf(surface)
            configSurfaceOnly = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) put(CaptureRequest.CONTROL_ENABLE_ZSL, true)
            tag = "singleConfig"
        }

        // The list of requests is empty and the still config goes in the second argument.
        sendEvent(CameraControlEvent.Repeating(emptyList(), listOf(cameraConfig)))
        // Cancels any earlier timeout so only one timer is running.
        captureJob?.cancel()
        // Report an error if no picture arrives within the timeout
        captureJob = lifecycleController.launch(Dispatchers.Main) {
            // The timer calls the errorCallback parameter captured here, not the field, unless
            // completeImageCapture cancels the job within 5000 ms.
            delay(5000)
            errorCallback?.invoke()
            captureJob = null
        }
    }

    companion object {
        private const val TAG = "PictureCapturePlugin"
    }
}
