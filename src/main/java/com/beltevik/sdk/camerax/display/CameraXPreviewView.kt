package com.beltevik.sdk.camerax.display

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import app.lansator.core.ImageSize
import com.beltevik.sdk.camerax.camera.ImageResolution
import kotlin.math.roundToInt

/**
 * TextureView-backed preview with built-in aspect ratio preservation (e.g. center crop)
 *
 * Hooked up to the [Display] interface.
 */
class CameraXPreviewView : ViewGroup, DirectDisplay, TextureView.SurfaceTextureListener {
    /**
     * Scale Type enum of the [CameraXPreviewView]
     *
     * */
    enum class ScaleType(internal val id: Int) {
        CENTER_CROP(0),
        CENTER_INSIDE(1)
    }

    companion object {
        internal val TAG: String = CameraXPreviewView::class.java.simpleName
    }

    private var camSetup = false

    private var _previewSurface: Surface? = null
    override var readyListener: Display.ReadyListener? = null

    private var previewOK = false
    override val previewSurface: Surface? get() = _previewSurface


    /**
     * Target preview dimens
     */
    private var targetPreviewResolution = ImageResolution.TARGET_1920x1080.asSdkSize()

    /** Resolution of the preview source */
    override var previewResolution = ImageSize(0, 0)
        set(value) {
            /**
             * Update the preview source dimens and update layout if needed
             */
            onPreviewSourceDimensUpdated(value.width, value.height)
            // The field must be set before finalizeSurface, which reads previewResolution for the
            // buffer size. The texture is null until the TextureView has one, so finalizeSurface
            // then does nothing.
            field = value
            finalizeSurface(cameraTextureView.surfaceTexture)
        }

    /**
     * Update the preview layout if the source dimensions are different from the current target
     * (before scaling).
     */
    internal fun onPreviewSourceDimensUpdated(srcWidth: Int, srcHeight: Int) {
        // Layout is requested only on a real size change. This keeps onMeasure from looping when
        // it calls back in with the same size.
        if (srcWidth != targetPreviewResolution.width || srcHeight != targetPreviewResolution.height) {
            targetPreviewResolution = ImageSize(srcWidth, srcHeight)
            requestLayout()
        }
    }

    private lateinit var cameraTextureView: TextureView
    private var layerPaint: Paint? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(context, attrs)
    }

    /**
     * Create the inner texture view and prepare shared values and listeners
     */
    private fun init(context: Context, attrs: AttributeSet?) {
        cameraTextureView = TextureView(context)
        cameraTextureView.surfaceTextureListener = this
        addView(cameraTextureView, 0)
        // layerPaint is still null here, because the constructor body runs after the property
        // initializers.
        cameraTextureView.setLayerPaint(layerPaint)
        if (isInEditMode) {
            // Gives the layout editor a 4:3 source, so the scaled inner view is visible there
            // without a camera.
            onPreviewSourceDimensUpdated(640, 480)
        }

        if (background == null) {
            // Areas the preview leaves uncovered under CENTER_INSIDE show this colour.
            setBackgroundColor(Color.BLACK)
        }
    }

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {}

        override fun onDisplayChanged(displayId: Int) {
            transformPreview()
        }

        override fun onDisplayRemoved(displayId: Int) {}
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!isInEditMode) {
            val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            // Callbacks arrive on the main looper, so transformPreview takes its direct
            // setTransform path. The listener is removed in onDetachedFromWindow.
            displayManager.registerDisplayListener(displayListener, Handler(Looper.getMainLooper()))
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (!isInEditMode) {
            val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            displayManager.unregisterDisplayListener(displayListener)
        }
    }

    /**
     * Base on the camera sensor rotation from [onCameraOrientationAvailable],
     * the preview is scaled to match
     */
    private fun setPreferredPreviewSize(cameraOrientation: Int, outputWidth: Int, outputHeight: Int) {
        // For a 90/270 sensor, 1920x1080 output becomes a 1080x1920 target.
        val swapDimensions = !(cameraOrientation == 0 || cameraOrientation == 180)
        val width = if (swapDimensions) outputHeight else outputWidth
        val height = if (swapDimensions) outputWidth else outputHeight
        onPreviewSourceDimensUpdated(width, height)
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        return LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    val textureView: TextureView
        get() = cameraTextureView

    internal val previewWidth: Int
        get() = cameraTextureView.getWidth()

    internal val previewHeight: Int
        get() = cameraTextureView.getHeight()
    /**
     * display is null while detached, and then the preview is treated as unrotated.
     */
    internal val displaySurfaceRotation: Int get() = display?.rotation ?: Surface.ROTATION_0

    /** Current scaled mode for the preview */
    private var _scaleType: ScaleType = ScaleType.CENTER_INSIDE

    /**
     * Attribute used to define the scaling mode (and therefore the [TextureView] size)
     * of the inner preview view, used to avoid distortions introduced by the camera
     * sensor default.
     */
    var scaleType: ScaleType
        get() = _scaleType
        set(value) {
            if (value != this._scaleType) {
                this._scaleType = value
                requestLayout()
            }
        }

    /**
     * Compute the size of the inner view for the given source size, available space,
     * display rotation and scale type. The source size is swapped for 90/270 degree rotations.
     */
    private fun calculatePreviewViewDimens(
        sourceSize: ImageSize,
        availableWidth: Int,
        availableHeight: Int,
        rotation: Int,
        scaleType: ScaleType
    ): ImageSize {
        var sourceWidth = sourceSize.width
        var sourceHeight = sourceSize.height
        // The source is swapped to match the display orientation before the ratios are compared.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            sourceWidth = sourceSize.height
            sourceHeight = sourceSize.width
        }
        var viewWidth = availableWidth
        var viewHeight = availableHeight
        // A zero source keeps the full available size and avoids dividing by zero. Example: source
        // 1080x1920 (ratio 0.5625) in 1080x2000 (ratio 0.54). CENTER_INSIDE gives 1080x1920.
        // CENTER_CROP gives 1125x2000, which is wider than the space.
        if (sourceWidth != 0 && sourceHeight != 0) {
            val sourceRatio = sourceWidth.toFloat() / sourceHeight
            val widthF = availableWidth.toFloat()
            val heightF = availableHeight.toFloat()
            val viewRatio = widthF / heightF
            when (scaleType) {
                ScaleType.CENTER_INSIDE ->
                    if (sourceRatio > viewRatio) {
                        viewHeight = (widthF / sourceRatio).roundToInt()
                    } else {
                        viewWidth = (heightF * sourceRatio).roundToInt()
                    }
                ScaleType.CENTER_CROP ->
                    if (sourceRatio < viewRatio) {
                        viewHeight = (widthF / sourceRatio).roundToInt()
                    } else {
                        viewWidth = (heightF * sourceRatio).roundToInt()
                    }
            }
        }
        return ImageSize(viewWidth, viewHeight)
    }

    /**
     * Measure this view and apply the scaling aspect based on the available space.
     *
     * Note: Default to match parent for automatic scaling.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        val availableHeight = MeasureSpec.getSize(heightMeasureSpec)
        val previewRotation = display.rotation
        if (targetPreviewResolution.height != 0 && targetPreviewResolution.width != 0) {
            val newSur: ImageSize =
                calculatePreviewViewDimens(
                    targetPreviewResolution,
                    availableWidth,
                    availableHeight,
                    previewRotation,
                    _scaleType
                )
            // This view never reports more than the available space. The inner view keeps the
            // unclamped CENTER_CROP size and overflows.
            super.setMeasuredDimension(newSur.width.coerceAtMost(availableWidth), newSur.height.coerceAtMost(availableHeight))
            cameraTextureView.measure(
                MeasureSpec.makeMeasureSpec(newSur.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(newSur.height, MeasureSpec.EXACTLY)
            )
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            cameraTextureView.measure(
                MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY)
            )
        }
        // preparePreview fires the ready listener at most once until the surface is destroyed.
        if (measuredWidth > 0 && measuredHeight > 0) {
            preparePreview()
        }
    }

    /**
     * Layout (scale) the inner [TextureView] based on the available space
     * and aspect ratio (provided by the camera setup).
     *
     * Note: This doesn't affect nor require padding within the parent view
     * (e.g when placing other views on top, with distinct sizing requirements)
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        //  the transform is only applied once the target resolution is known
        if (targetPreviewResolution.width == 0 || targetPreviewResolution.height == 0) {
            cameraTextureView.layout(left, top, right, bottom)
        } else {
            val myWidth = right - left
            val myHeight = bottom - top
            //  derive size using rotation and scale type
            val previewRotation = display.rotation
            val newSur: ImageSize =
                calculatePreviewViewDimens(
                    targetPreviewResolution,
                    myWidth,
                    myHeight,
                    previewRotation,
                    _scaleType
                )
            // Centers the child. In the 1125x2000 crop case, childL = 540 - 562 = -22, so the
            // overflow is split between both sides.
            val mycX = (myWidth / 2)
            val mycY = (myHeight / 2)
            val childL = mycX - newSur.width / 2
            val childT = mycY - newSur.height / 2
            cameraTextureView.layout(childL, childT, childL + newSur.width, childT + newSur.height)
            // The transform uses the inner view's width and height, so it must run after the inner
            // view is laid out.
            transformPreview()
        }
    }

    /**
     * Applies the layer paint to this view and the inner [TextureView]
     */
    override fun setLayerPaint(paint: Paint?) {
        super.setLayerPaint(paint)
        layerPaint = paint
        cameraTextureView.setLayerPaint(paint)
    }

    /**
     * [TextureView.getSurfaceTextureListener]
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        finalizeSurface(surface)
    }

    /**
     * Note: This method is only called when it's actively rendering
     */
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // This runs for every frame and resets the buffer size each time. preparePreview does
        // nothing once camSetup is set.
        finalizeSurface(surface)
    }

    /**
     * [TextureView.getSurfaceTextureListener]
     */
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }

    /**
     * [TextureView.getSurfaceTextureListener]
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Clearing these lets the next surface texture create a new Surface and notify the ready
        // listener again.
        _previewSurface?.release()
        _previewSurface = null
        previewOK = false
        camSetup = false
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    /**
     * Attach the SurfaceTexture and Surface preview to the [DirectDisplay] implementation.
     *
     * Note: This method should be called after the [ImageSize] is set along with the [TextureView]
     */
    private fun finalizeSurface(surfaceTexture: SurfaceTexture?) {
        // A zero width means the resolution is not set yet. Only the width is checked.
        if (surfaceTexture != null && previewResolution.width != 0) {
            surfaceTexture.setDefaultBufferSize(previewResolution.width, previewResolution.height)
            // One Surface per texture; it is cleared in onSurfaceTextureDestroyed.
            if (_previewSurface == null) {
                _previewSurface = Surface(surfaceTexture)
            }
            previewOK = true
            preparePreview()
        }
    }

    /**
     * Check if the system is ready to start the camera and if so notify with the [ReadyListener]
     */
    private fun preparePreview() {
        // camSetup is set even when readyListener is null, so a listener added later is not called
        // for this surface.
        if (previewOK && !camSetup && _previewSurface != null) {
            readyListener?.onDisplayReady(_previewSurface)
            camSetup = true
        }
    }

    /** Called once the camera orientation (rotation) on the given device/sensor is known */
    override fun onCameraOrientationAvailable(cameraOrientation: Int) {
        // Uses the current previewResolution. If it is still 0x0, the target becomes 0x0 and
        // layout falls back to filling the view.
        setPreferredPreviewSize(
            cameraOrientation,
            previewResolution.width,
            previewResolution.height
        )
    }

    private fun surfaceRotationToDegrees(rotationEnum: Int): Int {
        return when (rotationEnum) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> throw IllegalArgumentException("Unsupported surface rotation: $rotationEnum")
        }
    }

    /**
     * Transform the [TextureView] based on the display rotation, allowing the video stream to remain
     * aligned on a device without autorotation
     */
    fun transformPreview() {
        val textureWidth = previewWidth
        val textureHeight = previewHeight
        // Throws IllegalArgumentException for any value other than the four Surface rotations.
        val rotateDegrees = surfaceRotationToDegrees(displaySurfaceRotation)
        // Computing the center
        val matrix = Matrix()
        val cX: Int = (textureWidth / 2.0).roundToInt()
        val cY: Int = (textureHeight / 2.0).roundToInt()
        // Computing the rotation
        matrix.postRotate((-rotateDegrees).toFloat(), cX.toFloat(), cY.toFloat())
        // Adjust for landscape center scaling
        if (rotateDegrees == 90 || rotateDegrees == 270) {
            // Example: a 1080x1920 texture rotated by 90 gets scaleX 0.5625 and scaleY 1.78. The
            // rotated 1920x1080 footprint then maps back onto 1080x1920.
            val scaleX: Float = textureWidth.toFloat() / textureHeight
            val scaleY: Float = textureHeight.toFloat() / textureWidth

            // Do the same scale to normalize on the Y axis.
            matrix.postScale(scaleX, scaleY, cX.toFloat(), cY.toFloat())
        }
        // setTransform is applied on the main thread. The matrix is new for each call, so the
        // posted matrix is not changed afterwards.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(object : Runnable {
                override fun run() {
                    cameraTextureView.setTransform(matrix)
                }
            })
        } else {
            cameraTextureView.setTransform(matrix)
        }
    }
}
