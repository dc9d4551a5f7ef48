/*
 * Declares camera tuning operations. Exposure and focus act on a preview point, given a Context
 * and the BeltevikCameraX instance, and each can be cancelled. Torch, focal length, exposure
 * compensation steps, crop region and white balance are set directly. Resulting events reach
 * controlListener.
 */
package com.beltevik.sdk.camerax.controls

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import com.beltevik.sdk.camerax.CameraSource
import com.beltevik.sdk.camerax.BeltevikCameraX
import com.beltevik.sdk.camerax.events.CameraEvent
import com.beltevik.sdk.camerax.usecase.UseCase

interface CameraControl : Control {

    var controlListener: ((CameraEvent) -> Unit)?

    fun expose(ctx: Context, camera: BeltevikCameraX<out UseCase<out CameraSource, *>>, point: PointF)
    fun cancelExpose()
    fun focus(ctx: Context, camera: BeltevikCameraX<out UseCase<out CameraSource, *>>, point: PointF)
    fun cancelFocus()
    fun exposeAndFocus(ctx: Context, camera: BeltevikCameraX<out UseCase<out CameraSource, *>>, point: PointF)

    fun enableTorch(torch: Boolean)
    fun setFocalLength(focalLength: Float)
    fun compensate(compensationStep: Int)
    fun setCropRegion(crop: Rect)

    fun whiteBalance(point: PointF)
    fun resetWhiteBalance()
}
