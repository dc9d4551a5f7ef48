/*
 * Wraps one Camera2 device's CameraCharacteristics and exposes its lens, sensor, exposure, zoom,
 * FPS and capability data through the CameraInfo interface. Both constructors end by calling
 * init(), which rejects a camera that lacks sensor orientation, lens facing or hardware level,
 * logs the hardware level, and fills the resolution maps. Most properties are lazy reads of the
 * characteristics, falling back to a neutral default when a key is absent. Equality and hashing
 * depend only on cameraId.
 */
package com.beltevik.sdk.camerax.camera2

import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Log
import android.util.Range
import android.util.Rational
import android.util.Size
import app.auth2.AppConfig
import app.media2.OrientationUtils
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.CaptureResolutionPolicy
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.camera.LensFacing
import com.beltevik.sdk.camerax.camera.exceptions.CameraInfoUnavailableException
import com.beltevik.sdk.camerax.utils.toSortedList
import com.beltevik.sdk.common.LansatorSDK

/**
 * Because the class has no primary constructor, property initializers such as the two HashMaps run
 * before each secondary constructor body, so both maps already exist when init() fills them.
 */
class Camera2CameraInfo  : CameraInfo {

    override val cameraId: String
    lateinit var cameraCharacteristics: CameraCharacteristics

    companion object {
        const val TAG = "Camera2CameraInfo"
        /**
         * Companion values are computed once, when the class is first loaded, so changing this
         * preference or the "4k" feature flag afterwards has no effect until the process restarts.
         */
        val maxAllowedFps = if (LansatorSDK.getPreferences().getBoolean("debug.camera.enable.60FPS", false))
            60 else 30
        val highResAuthorized = !AppConfig.getInstance().isFeatureDisabled("camera", "4k")
    }

    private var normalizedCameraSensorOrientation: Int? = null

    /**
     * Reads the characteristics from the CameraManager and turns a CameraAccessException into
     * CameraInfoUnavailableException, keeping the original as the cause.
     */
    constructor(
        cameraManager: CameraManager,
        cameraId: String
    ){
        this.cameraId = cameraId

        try {
            this.cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
        } catch (e: CameraAccessException) {
            throw CameraInfoUnavailableException("Unable to retrieve info for camera " + cameraId, e)
        }

        init()
    }

    constructor(
        cameraId: String,
        cameraCharacteristics: CameraCharacteristics
    ) {
        this.cameraId = cameraId
        this.cameraCharacteristics = cameraCharacteristics
        init()
    }

    /**
     * Filled only by loadSupportedResolutions; each ImageResolution key maps to the device output
     * size chosen for it.
     */
    override val targetResolutions = HashMap<ImageResolution, Size>()

    /**
     * Holds the YUV_420_888 minimum frame duration of the size stored under the same key in
     * targetResolutions.
     */
    override val minFrameDurations = HashMap<ImageResolution, Long>()

    override val lensFacing: LensFacing by lazy {
        when(cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)) {
            CameraMetadata.LENS_FACING_BACK -> LensFacing.BACK
            CameraMetadata.LENS_FACING_FRONT -> LensFacing.FRONT
            else -> LensFacing.UNDEFINED
        }
    }

    override val cameraSensorOrientation: Int by lazy {
        cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
    }

    override val supportedHardwareLevel: Int by lazy {
        cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) ?: 0
    }

    override val supportsAutoFocus: Boolean by lazy {
        val autoFocusModes =
            cameraCharacteristics[CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES]
        // Requires more than one AF mode, so a camera that reports a single mode counts as having
        // no autofocus.
        autoFocusModes != null && autoFocusModes.size > 1
    }

    override val flashSupported: Boolean by lazy {
        cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
    }

    override val maxDigitalZoom: Float by lazy {
        cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1.0f
    }

    override val focalLengths: FloatArray by lazy {
        cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS) ?: floatArrayOf()
    }

    override val aeCompensationStep: Rational by lazy {
        cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP) ?: Rational(1,1)
    }

    override val aeCompensationRange: Range<Int> by lazy {
        cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE) ?: Range<Int>(0,0)
    }

    override val sensorSensitivityRange: Range<Int> by lazy {
        cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE) ?: Range<Int>(0,0)
    }

    override val sensorExposureTimeRange: Range<Long> by lazy {
        cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE) ?: Range<Long>(0L,0L)
    }

    /**
     * Keeps the range with the largest lower+upper sum whose upper bound does not exceed
     * maxAllowedFps; ties keep the earlier range. With a cap of 30 and ranges [15,30], [30,30],
     * [24,60], the sums are 45, 60 and 84, but [24,60] exceeds the cap, so the result is [30,30].
     * It stays [0,0] if no range qualifies or the key is absent.
     */
    override val maxAvailableFPS: Range<Int> by lazy {
        var maxFps = Range(0, 0)
        cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            ?.forEach {
                if (it.lower + it.upper > maxFps.lower + maxFps.upper && it.upper <= maxAllowedFps)
                    maxFps = it
            }
        maxFps
    }

    /**
     * True only on API 23+ when the capability list has exactly one entry and that entry is
     * DEPTH_OUTPUT.
     */
    override val depthOnlyCamera: Boolean by lazy {
        val capabilities = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
        capabilities != null && android.os.Build.VERSION.SDK_INT >=
                android.os.Build.VERSION_CODES.M && capabilities.size == 1
                && capabilities[0] == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT
    }

    /**
     * The logical multi-camera capability is checked only on API 28+; older versions always report
     * false.
     */
    override val isLogicalCamera: Boolean by lazy {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            val capabilities = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
            capabilities != null && capabilities.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)
        } else {
            false
        }
    }

    override val supportsManualControl : Boolean by lazy {
        val capabilities = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
        capabilities != null && capabilities.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)
    }

    override val supportsAWB: Boolean by lazy {
        val awbModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES)
        awbModes != null && awbModes.contains(CameraCharacteristics.CONTROL_AWB_MODE_AUTO)
    }

    override val sensorInfoActiveArraySize: Rect? by lazy {
        cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
    }

    /**
     * Computes the value on the first call and caches it in normalizedCameraSensorOrientation;
     * later calls return the cached value.
     */
    override fun getNormalizedCameraSensorOrientation(): Int {
        if (normalizedCameraSensorOrientation == null) {
            normalizedCameraSensorOrientation = OrientationUtils.getRotationForAngle(cameraSensorOrientation)
        }
        return normalizedCameraSensorOrientation ?: 0
    }

    /**
     * On versions below API 28 this returns an empty set, consistent with isLogicalCamera being
     * false there.
     */
    override fun getPhysicalCameraIds() : Set<String> {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            cameraCharacteristics.physicalCameraIds
        } else {
            setOf()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        // Requires the exact same runtime class, so an instance of a subclass never equals a plain
        // Camera2CameraInfo with the same id.
        if (javaClass != other?.javaClass) return false

        other as Camera2CameraInfo

        if (cameraId != other.cameraId) return false

        return true
    }

    override fun hashCode(): Int{
        return cameraId.hashCode()
    }

    /**
     * Must run after cameraCharacteristics is assigned, since every step reads it. The checks
     * throw before any logging or resolution loading happens. Logging also forces the lazy
     * supportedHardwareLevel during construction.
     */
    fun init() {
        // Ensure that optional values are available.
        checkCharacteristicAvailable(CameraCharacteristics.SENSOR_ORIENTATION,
            "Sensor orientation")
        checkCharacteristicAvailable(CameraCharacteristics.LENS_FACING,
            "Lens facing direction")
        checkCharacteristicAvailable(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
            "Supported hardware level")

        logDeviceInfo()

        // Load supported sizes
        loadSupportedResolutions()
    }

    private fun checkCharacteristicAvailable(
        key: CameraCharacteristics.Key<*>,
        readableName: String
    ) {
        // The key only has to be present; its value is not validated here.
        if (cameraCharacteristics.get(key) == null) {
            throw CameraInfoUnavailableException(
                "Camera characteristics map is missing value for characteristic: " +
                    readableName
            )
        }
    }

    /**
     * When the stream configuration map is absent, both maps stay empty.
     */
    private fun loadSupportedResolutions() {
        val sCharacteristics = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        sCharacteristics?.also {
            // The sizes are scanned in the order toSortedList returns them, so for each resolution
            // the first acceptable size in that order is the one kept.
            val targetSizes = it.getOutputSizes(ImageFormat.YUV_420_888).toSortedList()

            for (objectiveResolution in ImageResolution.values()) {
                for (targetSize in targetSizes) {
                    // The height test does not depend on targetSize. When highResAuthorized is
                    // false, any resolution taller than TARGET_1920x1080 (for example 2160 rows
                    // against 1080) fails on every size and gets no entry in either map.
                    if((objectiveResolution.size.height <= ImageResolution.TARGET_1920x1080.size.height || highResAuthorized)
                        && CaptureResolutionPolicy.ADVANCED.isAcceptable(objectiveResolution, targetSize)) {
                        targetResolutions[objectiveResolution] = targetSize
                        minFrameDurations[objectiveResolution] =
                            it.getOutputMinFrameDuration(ImageFormat.YUV_420_888, targetSize)
                        // Stops after the first match, so each resolution gets at most one size.
                        break
                    }
                }
            }
        }
    }

    private fun logDeviceInfo() {
        logDeviceLevel()
    }

    private fun logDeviceLevel() {
        val deviceLevel = supportedHardwareLevel
        var deviceLevelString = ""
        // Maps the known hardware-level constants to their names for the log; any other value is
        // logged as its number.
        when (deviceLevel) {
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> deviceLevelString =
                "INFO_SUPPORTED_HARDWARE_LEVEL_FULL"
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> deviceLevelString =
                "INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY"
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> deviceLevelString =
                "INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED"
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> deviceLevelString =
                "INFO_SUPPORTED_HARDWARE_LEVEL_3"
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> deviceLevelString =
                "INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL"
            else -> deviceLevelString =
                "Unknown value: " + deviceLevel
        }
        Log.i(TAG, "Device Level: " + deviceLevelString)
    }

}
