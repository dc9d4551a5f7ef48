/*
 * Reports whether the device has a back-facing or front-facing camera with Camera2 support above
 * the legacy hardware level. Either public getter runs a scan of every camera's characteristics
 * through CameraManager, but only on API 21 or later. The scan's results are kept in private flags
 * that both getters share. A completed scan is cached. A scan that fails with
 * CameraAccessException is logged and runs again on the next getter call.
 */
package com.beltevik.sdk.camerax.utils

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Build

import com.beltevik.sdk.common.LansatorSDK

import app.util.AppUtils

@SuppressLint("ObsoleteSdkInt")
internal object CameraSupport {
    val isAcceptedCamera2ApiLevel: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    val isBackCamera2Supported: Boolean
        get() {
            // Below API 21 no scan runs, so the getter returns the initial false.
            if (isAcceptedCamera2ApiLevel) checkCamera2Support()
            return backCamera2Supported
        }
    val isFrontCamera2Supported: Boolean
        get() {
            if (isAcceptedCamera2ApiLevel) checkCamera2Support()
            return frontCamera2Supported
        }
    private var backCamera2Supported = false
    private var frontCamera2Supported = false
    /**
     * Set only after the loop finishes without CameraAccessException. Until then, every getter
     * call repeats the scan.
     */
    private var camera2SupportChecked = false

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun checkCamera2Support() {
        if (camera2SupportChecked) return
        val cameraManager = LansatorSDK.getContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val cameraIds = cameraManager.cameraIdList
            for (cameraId in cameraIds) {
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                val deviceLevel = characteristics
                    .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                    ?: throw NullPointerException()
                // Legacy devices only emulate Camera2 on top of the old camera API
                if (deviceLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY || deviceLevel < 0)
                    continue
                // The flags only ever turn true, so one qualifying camera per facing is enough. An
                // external camera, or any other facing, sets neither flag.
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_BACK)
                    backCamera2Supported = true
                else if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT)
                    frontCamera2Supported = true
            }
            camera2SupportChecked = true
        } catch (ex: CameraAccessException) {
            // The flags keep whatever the partial scan had set before the failure.
            AppUtils.log(
                "Fyulytics",
                "Checking for Camera 2 Support failed :: " + ex.message,
            )
        }
    }
}
