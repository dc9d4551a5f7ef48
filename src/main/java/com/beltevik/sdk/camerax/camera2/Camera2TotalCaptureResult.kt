/*
 * Wraps a Camera2 CaptureResult, plus the optional CaptureRequest that produced it, behind the
 * library's TotalCaptureResult interface. Each state getter reads one key and maps the platform
 * integer constants onto CameraCaptureMetaData enums. A missing key returns UNKNOWN without
 * logging, while a value with no mapping is logged and also returns UNKNOWN. The colour and sensor
 * getters pass raw values through, with 0 as the default for the numeric ones.
 * getPhysicalCaptureResult builds a second wrapper around one physical camera's result that shares
 * this object's request. Nothing is mutated after construction.
 */
package com.beltevik.sdk.camerax.camera2

import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.RggbChannelVector
import android.os.Build
import android.util.Log
import com.beltevik.sdk.camerax.camera.CameraCaptureMetaData
import com.beltevik.sdk.camerax.camera.TotalCaptureResult

class Camera2TotalCaptureResult(
    private val captureResult: CaptureResult,
    private val captureRequest: CaptureRequest? = null
) : TotalCaptureResult {
    override fun getAeState(): CameraCaptureMetaData.AeState {
        // The elvis `?: return` leaves the function early when the key is absent, so the `when`
        // below only ever sees a non-null Int.
        return when (val aeState = captureResult[CaptureResult.CONTROL_AE_STATE] ?: return CameraCaptureMetaData.AeState.UNKNOWN) {
            CaptureResult.CONTROL_AE_STATE_INACTIVE -> CameraCaptureMetaData.AeState.INACTIVE
            CaptureResult.CONTROL_AE_STATE_CONVERGED -> CameraCaptureMetaData.AeState.CONVERGED
            CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED -> CameraCaptureMetaData.AeState.FLASH_REQUIRED
            CaptureResult.CONTROL_AE_STATE_LOCKED -> CameraCaptureMetaData.AeState.LOCKED
            // PRECAPTURE and SEARCHING collapse into SEARCHING, so callers cannot tell a
            // precapture metering sequence from ordinary convergence.
            CaptureResult.CONTROL_AE_STATE_PRECAPTURE, CaptureResult.CONTROL_AE_STATE_SEARCHING -> CameraCaptureMetaData.AeState.SEARCHING
            else -> {
                Log.e(TAG, "Undefined ae state: $aeState")
                CameraCaptureMetaData.AeState.UNKNOWN
            }
        }
    }

    override fun getAfMode(): CameraCaptureMetaData.AfMode {
        return when (val afMode = captureResult[CaptureResult.CONTROL_AF_MODE] ?: return CameraCaptureMetaData.AfMode.UNKNOWN) {
            // EDOF has no focus sweep, so it is reported the same as OFF.
            CaptureResult.CONTROL_AF_MODE_OFF, CaptureResult.CONTROL_AF_MODE_EDOF -> CameraCaptureMetaData.AfMode.OFF
            // AUTO and MACRO both mean focus runs only when triggered, hence ON_MANUAL_AUTO rather
            // than continuous.
            CaptureResult.CONTROL_AF_MODE_AUTO, CaptureResult.CONTROL_AF_MODE_MACRO -> CameraCaptureMetaData.AfMode.ON_MANUAL_AUTO
            CaptureResult.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CaptureResult.CONTROL_AF_MODE_CONTINUOUS_VIDEO -> CameraCaptureMetaData.AfMode.ON_CONTINUOUS_AUTO
            else -> {
                Log.e(TAG, "Undefined af mode: $afMode")
                CameraCaptureMetaData.AfMode.UNKNOWN
            }

        }
    }

    override fun getAfState(): CameraCaptureMetaData.AfState {
        return when (val afState = captureResult[CaptureResult.CONTROL_AF_STATE] ?: return CameraCaptureMetaData.AfState.UNKNOWN) {
            CaptureResult.CONTROL_AF_STATE_INACTIVE -> CameraCaptureMetaData.AfState.INACTIVE
            // PASSIVE_UNFOCUSED is grouped with the scanning states, so only PASSIVE_FOCUSED
            // yields FOCUSED among the passive states.
            CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED, CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN, CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN -> CameraCaptureMetaData.AfState.SCANNING
            CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED -> CameraCaptureMetaData.AfState.FOCUSED
            CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED -> CameraCaptureMetaData.AfState.LOCKED_FOCUSED
            CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED -> CameraCaptureMetaData.AfState.LOCKED_NOT_FOCUSED
            else -> {
                Log.e(TAG, "Undefined af state: $afState")
                CameraCaptureMetaData.AfState.UNKNOWN
            }
        }
    }

    override fun getAwbState(): CameraCaptureMetaData.AwbState {
        return when (val awbState = captureResult[CaptureResult.CONTROL_AWB_STATE]
            ?: return CameraCaptureMetaData.AwbState.UNKNOWN) {
            CaptureResult.CONTROL_AWB_STATE_INACTIVE -> CameraCaptureMetaData.AwbState.INACTIVE
            CaptureResult.CONTROL_AWB_STATE_CONVERGED -> CameraCaptureMetaData.AwbState.CONVERGED
            CaptureResult.CONTROL_AWB_STATE_LOCKED -> CameraCaptureMetaData.AwbState.LOCKED
            CaptureResult.CONTROL_AWB_STATE_SEARCHING -> CameraCaptureMetaData.AwbState.METERING
            else -> {
                Log.e(TAG, "Undefined awb state: $awbState")
                CameraCaptureMetaData.AwbState.UNKNOWN
            }
        }
    }

    override fun getColorCorrectionGains(): RggbChannelVector? {
        return captureResult[CaptureResult.COLOR_CORRECTION_GAINS]
    }

    override fun getCorrectionTransform(): ColorSpaceTransform? {
        return captureResult[CaptureResult.COLOR_CORRECTION_TRANSFORM]
    }

    override fun getFlashState(): CameraCaptureMetaData.FlashState {
        return when (val flashState = captureResult[CaptureResult.FLASH_STATE]
            ?: return CameraCaptureMetaData.FlashState.UNKNOWN) {
            CaptureResult.FLASH_STATE_READY -> CameraCaptureMetaData.FlashState.READY
            // Both UNAVAILABLE and CHARGING are reported as NONE, and PARTIAL is counted as FIRED
            // on the next branch.
            CaptureResult.FLASH_STATE_UNAVAILABLE, CaptureResult.FLASH_STATE_CHARGING -> CameraCaptureMetaData.FlashState.NONE
            CaptureResult.FLASH_STATE_FIRED, CaptureResult.FLASH_STATE_PARTIAL -> CameraCaptureMetaData.FlashState.FIRED
            else -> {
                Log.e(TAG, "Undefined flash state: $flashState")
                CameraCaptureMetaData.FlashState.UNKNOWN
            }
        }
    }


    /**
     * Retrieves the physical capture result for the given cameraId. This is for logical multi-camera support.
     *
     * Note: Supported on API level >= 28
     */
    fun getPhysicalCaptureResult(cameraId: String?): Camera2TotalCaptureResult? {
        // Physical results need API 28. Below that, or when the wrapped object is not a platform
        // TotalCaptureResult (for example, a partial result), the method returns null.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (captureResult is android.hardware.camera2.TotalCaptureResult) {
                val results = captureResult.physicalCameraResults
                if (results.isNotEmpty()) {
                    // forEach is inline, so the `return` inside the lambda exits
                    // getPhysicalCaptureResult directly with the first entry whose id equals
                    // cameraId. If no id matches, execution falls through to null.
                    results.forEach { (physicalCameraId, result) ->
                        if (physicalCameraId == cameraId) {
                            // The physical wrapper reuses this object's captureRequest, so getTag
                            // on it returns the same tag as the logical result.
                            return Camera2TotalCaptureResult(result, captureRequest)
                        }
                    }
                }
                null
            }else {
                null
            }
        }else {
            null
        }
    }




    override fun getSensorExposureTime(): Long {
        // An absent exposure time comes back as 0, which callers cannot distinguish from a
        // reported zero.
        return captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: 0
    }

    override fun getSensorSensitivity(): Int {
        return captureResult.get(CaptureResult.SENSOR_SENSITIVITY) ?: 0
    }

    override fun getSensorTimestamp(): Long {
        // Unlike the other numeric getters, this uses `!!`, so a result without SENSOR_TIMESTAMP
        // throws a NullPointerException instead of defaulting.
        return captureResult.get(CaptureResult.SENSOR_TIMESTAMP)!!
    }

    override fun getTag(): Any? {
        // Returns null both when no request was supplied and when the request carries no tag.
        return captureRequest?.tag
    }

    companion object {
        const val TAG = "TCaptureResult"
    }

}
