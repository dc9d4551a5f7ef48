/*
 * Hosts the camera screen: onCreateView finds the container and preview, and onViewCreated builds
 * the overlays, binds the camera to the fragment lifecycle, wires buttons and preview gestures,
 * then asks for permissions. The camera session is configured only once camera and storage
 * permissions are held, either right away or from onRequestPermissionsResult, through bindPreview,
 * which waits for the preview surface when it is not ready yet. Recording events from the capture
 * control arrive in invoke, which passes each one to the overlays and posts capture results to the
 * preview's queue. The torch state lives in flashOn and is mirrored in the flash button's tag.
 */
package app.camera

import android.Manifest
import android.app.AlertDialog
import android.graphics.PointF
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import app.camera.overlay.ArrowOverlay
import app.camera.overlay.CaptureGestureListener
import app.camera.overlay.CaptureTouchDetector
import app.camera.overlay.FocusOverlay
import app.camera.overlay.OverlayTouchListener
import app.camera.overlay.RecordingOverlay
import app.camera.overlay.ThumbnailOverlay
import app.camera.overlay.TutorialOverlay
import app.share.Enableable
import app.share.RowOptions
import app.ui.BaseFragment2
import app.util.PermissionHelper
import app.util.UIHelper

import androidx.appcompat.app.AlertDialog as CompatAlertDialog
import androidx.core.util.Pair

import com.beltevik.lansator.AppController
import com.beltevik.lansator.R
import com.beltevik.lansator.services.location.LansatorLocationBackgroundService
import com.beltevik.sdk.camerax.CameraSource
import com.beltevik.sdk.camerax.Fabric
import com.beltevik.sdk.camerax.BeltevikCameraX
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.camera.OutputConfig
import com.beltevik.sdk.camerax.camera2.Camera2Factory
import com.beltevik.sdk.camerax.camera2.Camera2ImuSource
import com.beltevik.sdk.camerax.camera2.Camera2OutputConfig
import com.beltevik.sdk.camerax.camera2.Camera2SessionConfig
import com.beltevik.sdk.camerax.controls.CameraControl
import com.beltevik.sdk.camerax.controls.LansatorCaptureControl
import com.beltevik.sdk.camerax.display.CameraXPreviewView
import com.beltevik.sdk.camerax.display.DirectDisplay
import com.beltevik.sdk.camerax.display.Display
import com.beltevik.sdk.camerax.events.CameraEvent
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.usecase.LansatorUseCase
import com.beltevik.sdk.camerax.usecase.UseCase

import app.util.AppUtils

import java.io.File

/**
 * Implementing the recording-event function type lets the fragment itself be assigned as the
 * capture control's recordingListener.
 */
class CameraFragment : BaseFragment2(), Enableable, (CameraRecordingEvent) -> Unit {

    companion object {
        fun newInstance() = CameraFragment().apply { arguments = Bundle() }

        // The capture gesture classes (Java) reach the fragment through these.
        @JvmStatic fun checkReady(fragment: CameraFragment) = fragment.checkReady()
        /**
         * Each accessor reads a lateinit member, so it throws if called before that member is
         * assigned; captureControl is assigned only in onViewCreated, after the gyroscope check.
         */
        @JvmStatic fun getCaptureControl(fragment: CameraFragment) = fragment.captureControl
        @JvmStatic fun getCameraPreview(fragment: CameraFragment) = fragment.cameraPreview
    }

    /** The overlay's container handed to the capture gesture classes, which read the fragment from it. */
    class OverlayHost(@JvmField val cameraFragment: CameraFragment) : RecordingOverlay.OverlayContainer

    /**
     * Assigned in onCreateView; onViewCreated inflates every overlay into it and passes it to the
     * overlay's focus-mode calls.
     */
    private lateinit var cameraContainer: RelativeLayout
    private lateinit var cameraPreview: CameraXPreviewView
    /**
     * Assigned only when the gyroscope check passes, which is why checkReady tests isInitialized
     * before reading it.
     */
    private lateinit var cameraX: BeltevikCameraX<LansatorUseCase>
    /**
     * captureControl and cameraControl are the same fabric object, cast to two interfaces in
     * onViewCreated.
     */
    private lateinit var captureControl: LansatorCaptureControl
    private lateinit var cameraControl: CameraControl

    /**
     * Public because OverlayClickListener reads and changes it.
     */
    lateinit var cameraOverlay: RecordingOverlay
    private lateinit var thumbOverlay: ThumbnailOverlay
    private lateinit var tutorialOverlay: TutorialOverlay
    lateinit var focusExposureOverlay: FocusOverlay

    /**
     * The wanted torch state; only updateFlash with flip = true changes it, so it carries over
     * when the camera is switched.
     */
    private var flashOn = false

    /**
     * Only CameraReady is handled: the preview, set to alpha 0 in onViewCreated, fades in over 250
     * ms.
     */
    private val controlListener: (CameraEvent) -> Unit = {
        when (it) {
            is CameraEvent.CameraReady -> cameraPreview.fadeIn(animationDuration = 250)
            else -> {}
        }
    }

    /**
     * Called with flip from the flash button and without flip after a camera switch. Example: on a
     * camera that supports flash, with flashOn false, a flash tap makes flashOn true and calls
     * enableTorch(true). On a camera without flash, flashOn is passed to the overlay's focus mode
     * instead.
     */
    fun updateFlash(animate: Boolean, flip: Boolean) {
        if (!checkReady()) return
        if (flip) flashOn = !flashOn
        // cameraInfo!! throws if the source has no camera info.
        val source = cameraX.source as Camera2ImuSource
        if (source.cameraInfo!!.flashSupported) {
            cameraControl.enableTorch(flashOn)
            cameraOverlay.setCameraFocusMode(requireActivity(), cameraContainer, true, false)
        } else {
            cameraOverlay.setCameraFocusMode(requireActivity(), cameraContainer, animate, flashOn)
        }
        // The tag holds the flashOn value the button last drew; while it is null nothing has been
        // drawn, so the first call always sets an icon.
        val flashButton = cameraOverlay.flashButton
        // the button already shows this state
        if (flashButton.tag != null && flashButton.tag as Boolean == flashOn) return
        // Both branches pick the on or off icon, tinted with the theme's icon color; the animated
        // one lets the overlay swap the icon, and the other sets it at once.
        if (animate) {
            val context = cameraOverlay.view.context
            val drawable = if (flashOn) {
                UIHelper.getSupportTintedDrawable(context, R.drawable.ico_flash_on,
                    UIHelper.getColorFromAttr(cameraOverlay.view.context, R.attr.lansator_icon))
            } else {
                UIHelper.getSupportTintedDrawable(context, R.drawable.ico_flash,
                    UIHelper.getColorFromAttr(cameraOverlay.view.context, R.attr.lansator_icon))
            }
            cameraOverlay.swapFlashIcon(drawable)
        } else {
            flashButton.setImageDrawable(
                if (flashOn) {
                    UIHelper.getSupportTintedDrawable(cameraOverlay.view.context, R.drawable.ico_flash_on,
                        UIHelper.getColorFromAttr(cameraOverlay.view.context, R.attr.lansator_icon))
                } else {
                    UIHelper.getSupportTintedDrawable(cameraOverlay.view.context, R.drawable.ico_flash,
                        UIHelper.getColorFromAttr(cameraOverlay.view.context, R.attr.lansator_icon))
                }
            )
        }
        // Stored after drawing so the check above can skip a redraw of the same state.
        flashButton.tag = flashOn
    }

    /**
     * The camera-info lambda ignores the surface and always returns the back camera;
     * ResolutionSetter sizes the first output config.
     */
    private fun setupCamera() {
        bindPreview(cameraX, cameraPreview, { _: Surface -> Camera2Factory.getBackCamera() }, ResolutionSetter)
    }

    override fun onResume() {
        super.onResume()
        // The helper is created in onCreate, so it exists by the time the fragment resumes.
        PermissionHelper.resumePending(permission)
        UIHelper.dismissDialog(permissionDialog)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        permission = PermissionHelper(this).apply { rememberDenials = true }
    }

    override fun onDestroyView() = super.onDestroyView()

    private lateinit var permission: PermissionHelper
    private var permissionDialog: CompatAlertDialog? = null

    /**
     * Returns true and resets the overlay's horizontal scroll only while scrollActive is set;
     * otherwise it changes nothing and returns false.
     */
    override fun isEnabled(): Boolean {
        return if (cameraOverlay.scrollActive) {
            cameraOverlay.resetHorizontalScroll()
            true
        } else false
    }

    /**
     * Every event goes to the recording, thumbnail and focus overlays in that order; capture
     * events also post a CaptureResultTask through the preview, which runs it later on the UI
     * thread.
     */
    override fun invoke(event: CameraRecordingEvent) {
        cameraOverlay(event)
        thumbOverlay(event)
        focusExposureOverlay(event)
        when (event) {
            is CameraRecordingEvent.CaptureEvent -> cameraPreview.post(CaptureResultTask(this, event))
            else -> {}
        }
    }

    override fun onStop() {
        // Stops the tracking that onStart or onRequestPermissionsResult may have started.
        LansatorLocationBackgroundService.stopTracking(context)
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        callback?.let { c ->
            c.onFlagChanged(false)
            val options = RowOptions()
            options.visible = true
            c.onOptionsChanged(options)
        }
        // tutorialOverlay and thumbOverlay are used here, so onViewCreated builds them before its
        // gyroscope check can return early.
        tutorialOverlay.showTutorialIfNeeded(tracker)
        // Location is optional: tracking starts only when fine location is already granted.
        if (permission.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            LansatorLocationBackgroundService.startTracking(context)
        }
        // The cast to File? picks the File overload of loadThumbnail for the null argument.
        thumbOverlay.loadThumbnail(null as File?)
    }

    @Suppress("UNCHECKED_CAST")
    private fun View.toggleSelected() = (getTag(R.id.enabled) as? Boolean ?: false).not().also { setTag(R.id.enabled, it) }

    /**
     * False until cameraX is assigned, which never happens if the gyroscope check failed; after
     * that it follows the source's ready flag.
     */
    private fun checkReady(): Boolean = if (::cameraX.isInitialized) cameraX.source.ready else false

    @Suppress("UNCHECKED_CAST")
    private fun <U : UseCase<out CameraSource, out Fabric>> configureSession(
        cameraX: BeltevikCameraX<out U>,
        display: DirectDisplay,
        surface: Surface,
        sourceInfo: (Surface) -> CameraInfo,
        configure: (Camera2OutputConfig) -> Unit
    ) {
        val builder = Camera2SessionConfig.from(display = display)
        // first() throws NoSuchElementException if the builder has no output configs.
        configure(builder.outputConfigs.first())
        val cameraInfo = sourceInfo(surface)
        display.onCameraOrientationAvailable(cameraInfo.cameraSensorOrientation)
        // The unchecked cast hands the builder's output set to the fabric typed as its base output
        // config.
        cameraX.fabric.setup(cameraInfo, builder.outputConfigs as MutableSet<OutputConfig>)
        (cameraX.source as CameraSource).setup(cameraInfo, builder.build())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Passed to the helper first so the hasPermission checks below see this result.
        permission.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (permission.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            LansatorLocationBackgroundService.startTracking(context)
        }
        // Camera and storage are both required; without either, a dialog that cannot be cancelled
        // shows, and its OK pops the back stack.
        if (permission.hasPermission(Manifest.permission.CAMERA) && permission.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            setupCamera()
        } else {
            val dialogBuilder = CompatAlertDialog.Builder(requireContext())
            dialogBuilder.setCancelable(false)
            dialogBuilder.setTitle(R.string.m_LANSATOR_UNAUTHORIZED_CAMERA_TITLE)
            dialogBuilder.setPositiveButton(R.string.m_OK) { _, _ -> presenter.popBackStack() }
            permissionDialog = dialogBuilder.create().also { it.show() }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        cameraOverlay = RecordingOverlay(tracker)
        tutorialOverlay = TutorialOverlay()
        thumbOverlay = ThumbnailOverlay()
        // The listener list is created on first use, then the tutorial and arrow overlays are
        // registered on it.
        if (cameraOverlay.eventListeners == null) {
            cameraOverlay.eventListeners = ArrayList()
        }
        cameraOverlay.eventListeners?.add(tutorialOverlay)
        val arrowOverlay = ArrowOverlay()
        if (cameraOverlay.eventListeners == null) {
            cameraOverlay.eventListeners = ArrayList()
        }
        cameraOverlay.eventListeners?.add(arrowOverlay)
        focusExposureOverlay = FocusOverlay()

        val inflater = LayoutInflater.from(context)
        // The overlays are created in this order: thumbnail, focus, then recording overlay.
        thumbOverlay.createView(inflater, cameraContainer, true)
        focusExposureOverlay.createView(inflater, cameraContainer, true)
        cameraOverlay.createView(inflater, cameraContainer, true)

        // On failure the dialog cannot be cancelled, and onViewCreated returns after the overlays
        // (which onStart uses) and before the camera is created.
        if (!AppUtils.hasGyroscope(requireContext())) {
            AlertDialog.Builder(context)
                .setTitle(R.string.m_GYROSCOPE_NOT_AVAILABLE_WARNING_TITLE)
                .setMessage(getString(R.string.m_GYROSCOPE_NOT_AVAILABLE_WARNING_DESCR))
                .setPositiveButton(R.string.m_OK, { _, _ -> presenter?.back() })
                .setCancelable(false).show()
            return
        }

        // Bound to the fragment lifecycle; the preview stays transparent until controlListener
        // sees CameraReady.
        cameraX = BeltevikCameraX.bind(lifecycle, LansatorUseCase)
        cameraPreview.alpha = 0f

        captureControl = cameraX.fabric as LansatorCaptureControl
        // Captures use 1280x720, while onCreateView gives the preview 1920x1080.
        captureControl.captureResolution = ImageResolution.TARGET_1280x720
        cameraControl = cameraX.fabric as CameraControl
        // Recording events reach this fragment through invoke.
        captureControl.recordingListener = this
        cameraControl.controlListener = controlListener

        cameraOverlay.exitButton.setOnClickListener(OverlayClickListener(OverlayClickListener.EXIT, this))
        cameraOverlay.infoButton.setOnClickListener(OverlayClickListener(OverlayClickListener.INFO, this))
        cameraOverlay.flashButton.setOnClickListener(OverlayClickListener(OverlayClickListener.FLASH, this))

        cameraOverlay.switchCameraButton.setOnClickListener {
            if (!checkReady()) return@setOnClickListener
            val source = cameraX.source as CameraSource
            // The first tap selects the front camera, the next the back camera, and so on.
            source.update(if (it.toggleSelected()) Camera2Factory.getFrontCamera() else Camera2Factory.getBackCamera())
            // Reapplies flashOn to the new camera 1000 ms later without flipping it; if the source
            // is not ready by then, updateFlash does nothing.
            AppController.getInstance().mainHandler.postDelayed({ updateFlash(animate = true, flip = false) }, 1000)
        }

        // The capture gesture classes reach the fragment through this host and the companion
        // accessors.
        val overlayContainer = OverlayHost(this)
        val overlayContext = cameraOverlay.view.context
        val captureListener = CaptureGestureListener(cameraOverlay, overlayContainer)
        val captureDetector = CaptureTouchDetector(cameraOverlay, overlayContainer, overlayContext, captureListener)
        cameraOverlay.recordButton.setOnTouchListener(OverlayTouchListener(captureDetector))

        thumbOverlay.thumbContainer.setOnClickListener(OverlayClickListener(OverlayClickListener.THUMBNAIL, this))
        tutorialOverlay.smallTutorialWindow.setOnClickListener(OverlayClickListener(OverlayClickListener.TUTORIAL_SMALL, this))

        val detectorContext = requireContext()
        val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown makes GestureDetector deliver the later tap, double-tap
            // and long-press callbacks.
            override fun onDown(e: MotionEvent) = true
            // Coordinates are scaled to the preview size, e.g. a tap at (540, 960) on a 1080x1920
            // preview gives PointF(0.5, 0.5). Returns true even when not ready, so the tap is
            // still consumed.
            override fun onDoubleTap(e: MotionEvent): Boolean = if (!checkReady()) true else {
                cameraControl.expose(requireContext(), cameraX, PointF(e.x / cameraPreview.width, e.y / cameraPreview.height))
                cameraControl.focus(requireContext(), cameraX, PointF(e.x / cameraPreview.width, e.y / cameraPreview.height))
                focusExposureOverlay.showFocus(e.x, e.y, true)
                true
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean = false
            // A long press sets exposure only, with no focus.
            override fun onLongPress(e: MotionEvent) {
                if (!checkReady()) return
                cameraControl.expose(requireContext(), cameraX, PointF(e.x / cameraPreview.width, e.y / cameraPreview.height))
                focusExposureOverlay.showFocus(e.x, e.y, true)
            }

            // Focuses at the tapped point and calls cancelExpose, unlike the double tap, which
            // sets both.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean = if (!checkReady()) true else {
                cameraControl.focus(requireContext(), cameraX, PointF(e.x / cameraPreview.width, e.y / cameraPreview.height))
                cameraControl.cancelExpose()
                focusExposureOverlay.showFocus(e.x, e.y, false)
                true
            }
        }
        val gestureDetector = GestureDetector(detectorContext, gestureListener)
        cameraPreview.setOnTouchListener(GestureTouchListener(gestureDetector))

        // The Boolean is true for camera and storage, which onRequestPermissionsResult requires,
        // and false for location, which only starts tracking.
        val permissions = arrayOf(
            Pair(Manifest.permission.CAMERA, true),
            Pair(Manifest.permission.WRITE_EXTERNAL_STORAGE, true),
            Pair(Manifest.permission.ACCESS_FINE_LOCATION, false)
        )
        // When requestPermissions returns false the camera is set up here; otherwise setup waits
        // for onRequestPermissionsResult.
        if (!permission.requestPermissions(permissions)) {
            setupCamera()
        }
    }

    /**
     * Assigns cameraContainer and cameraPreview, which onViewCreated needs before building
     * overlays and the camera.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.camera_fragment, container, false)

        // !! throws if the layout lacks the view id.
        cameraContainer = layout.findViewById<RelativeLayout>(R.id.camera_container)!!
        cameraPreview = layout.findViewById<CameraXPreviewView>(R.id.cameraXPreview)!!
        cameraPreview.scaleType = CameraXPreviewView.ScaleType.CENTER_CROP
        cameraPreview.previewResolution =
            ImageResolution.TARGET_1920x1080.asSdkSize()

        return layout
    }

    // Shows the view and fades it in unless it is already fully visible
    private fun View.fadeIn(animationDuration: Long) {
        // Stops any running fade so the check below reads a settled alpha.
        clearAnimation()
        animate().cancel()
        if (alpha != 1f || visibility != View.VISIBLE) {
            visibility = View.VISIBLE
            // Keeps a partial alpha so the fade continues from it, while a fully opaque but hidden
            // view starts from 0. Example: alpha 0.4 animates from 0.4 to 1; alpha 1 with GONE
            // animates from 0 to 1.
            alpha = if (alpha != 1f) alpha else 0f
            animate().alpha(1f).setDuration(animationDuration).start()
        }
    }

    // Waits for the display surface if it is not ready yet
    private fun <U : UseCase<out CameraSource, out Fabric>> bindPreview(
        cameraX: BeltevikCameraX<out U>,
        display: DirectDisplay,
        sourceInfo: (Surface) -> CameraInfo,
        configure: (Camera2OutputConfig) -> Unit
    ) {
        val previewSurface = display.previewSurface
        if (previewSurface == null) {
            // The listener replaces any earlier readyListener, and the session is configured once
            // the display reports its surface.
            display.readyListener = object : Display.ReadyListener {
                override fun onDisplayReady(surface: Surface?) {
                    // surface!! throws if the display reports a null surface.
                    configureSession(cameraX, display, surface!!, sourceInfo, configure)
                }
            }
        } else {
            configureSession(cameraX, display, previewSurface, sourceInfo, configure)
        }
    }
}
