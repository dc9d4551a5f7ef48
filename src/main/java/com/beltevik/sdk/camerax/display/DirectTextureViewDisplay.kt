package com.beltevik.sdk.camerax.display

import android.content.Context
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import android.view.WindowManager
import app.lansator.core.ImageSize

open class DirectTextureViewDisplay(
    private val textureView: TextureView,
    override var previewResolution: ImageSize
) : DirectDisplay, TextureView.SurfaceTextureListener {

    override var readyListener: Display.ReadyListener? = null
    private var _previewSurface: Surface? = null

    internal var camSetup: Boolean = false
    private var previewOK: Boolean = false

    //  rotation matrix
    private val transform = Matrix()

    private val inverseTransform = Matrix()
    private val bufferTransform = Matrix()
    private val bufferInverseTransform = Matrix()

    init {
        textureView.surfaceTextureListener = this
        // A zero dimension falls back to the TextureView's current size, which is still zero
        // before layout.
        if (previewWidth == 0) previewResolution = ImageSize(textureView.width, previewHeight)
        if (previewHeight == 0) previewResolution = ImageSize(previewWidth, textureView.height)
    }

    private val previewHeight
        get() = previewResolution.height

    private val previewWidth
        get() = previewResolution.width

    private fun updateTransform(width: Int, height: Int) {
        // Scale and center crop the preview to handle any sort of sensor output (e.g. square, 4:3, 16:9, etc.)
        val isPortrait =
            textureView.context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        val windowManager = textureView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val defDisplay = windowManager.defaultDisplay

        // In portrait the buffer width and height are swapped relative to the view.
        val widthPixels = if (isPortrait) previewHeight else previewWidth
        val heightPixels = if (isPortrait) previewWidth else previewHeight

        transform.reset()

        // (1) Move the view center to the origin
        transform.postTranslate(-width / 2.toFloat(), -height / 2.toFloat())

        // (2) Scale to the buffer dimensions
        // Skipped in portrait
        if (!isPortrait) {
            // Maps the view size onto the buffer size, swapped because the buffer is rotated in
            // the next step.
            val scaleX = heightPixels.toFloat() / width
            val scaleY = widthPixels.toFloat() / height
            transform.postScale(scaleX, scaleY)
        }

        // (3) Correct rotation
        when (defDisplay.rotation) {
            Surface.ROTATION_0 -> transform.postRotate(0F)
            // Rotates against the display rotation so the stream stays upright.
            Surface.ROTATION_90 -> transform.postRotate(270F)
            Surface.ROTATION_180 -> transform.postRotate(180F)
            Surface.ROTATION_270 -> transform.postRotate(90F)
        }

        // (4) Compute scale required for (1) + normalize the buffer sizes
        val scale = if (isPortrait) {
            1f
        } else {
            val scaleX = width.toFloat() / widthPixels
            val scaleY = height.toFloat() / heightPixels
            // The larger scale makes the buffer fill the view and crop the overflow. Example: a
            // 2000x1080 view with a 1920x1080 buffer gives scale 1.04.
            scaleX.coerceAtLeast(scaleY)
        }
        transform.postScale(scale, scale)

        // (5) Reset transform origin for matrix mapping after transformation (enforce normalized origin in the buffer bounds)
        // Note: sequence with (1) should come before this
        transform.postTranslate(width / 2.toFloat(), height / 2.toFloat())

        // The inverse maps view coordinates back through the transform.
        transform.invert(inverseTransform)

        // Buffer transform: center the buffer, apply the same scale and move it to the view center
        bufferTransform.reset()
        bufferTransform.postTranslate(-widthPixels / 2.toFloat(), -heightPixels / 2.toFloat())
        bufferTransform.postScale(scale, scale)
        bufferTransform.postTranslate(width / 2.toFloat(), height / 2.toFloat())
        bufferTransform.invert(bufferInverseTransform)
    }

    override fun onCameraOrientationAvailable(cameraOrientation: Int) {
        // Nothing to do here
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        updateTransform(width, height)
        textureView.setTransform(transform)
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    /**
     * The SurfaceTexture is released by the TextureView.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        previewOK = false
        _previewSurface?.release()
        _previewSurface = null
        return true
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        surface?.setDefaultBufferSize(previewWidth, previewHeight)
        _previewSurface = Surface(surface)
        updateTransform(width, height)
        textureView.setTransform(transform)
        previewOK = true
        preparePreview()
    }

    open fun preparePreview() {
        // There is no camSetup check here, so the listener fires every time a surface texture
        // becomes available.
        if (previewOK) {
            readyListener?.onDisplayReady(_previewSurface)
            camSetup = true
        }
    }

    override val previewSurface: Surface?
        get() = _previewSurface
}
