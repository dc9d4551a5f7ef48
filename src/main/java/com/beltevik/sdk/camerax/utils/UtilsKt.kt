/*
 * Extension helpers build Camera2 metering inputs. They sort sizes by area, provide a zero
 * metering region and an identity color transform, and turn a normalized screen point into a
 * MeteringRectangle. buildMeteringRectangle first rotates the point into the sensor's frame with
 * transformPortraitCoordinatesToSensorCoordinates. It then scales the point to the active array
 * size from the source's cameraInfo. Both CameraSource extensions require cameraInfo to be
 * non-null, because they use "!!" on it.
 */
@file:JvmName("UtilsKt")

package com.beltevik.sdk.camerax.utils

import android.content.Context
import android.content.res.Configuration
import android.graphics.PointF
import android.graphics.Rect
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.MeteringRectangle
import android.util.Rational
import android.util.Size

import com.beltevik.sdk.camerax.CameraSource

import androidx.core.math.MathUtils

import java.util.ArrayList

/**
 * Copies into a new list before sorting, so the caller's array keeps its order. Sizes are sorted
 * smallest area first. A null array yields an empty list.
 */
fun Array<Size>?.toSortedList(): List<Size> =
    if (this != null) {
        val list = ArrayList(listOf(*this))
        list.sortWith(SizeAreaComparator)
        list
    } else { emptyList() }

/**
 * A single empty rectangle with weight 0, which Camera2 defines as METERING_WEIGHT_DONT_CARE.
 */
val zeroRegion: List<MeteringRectangle> get() = listOf(MeteringRectangle(Rect(), 0))

/**
 * Row-major 3x3 identity matrix, so color values pass through unchanged.
 */
val identityTransform: ColorSpaceTransform get() {
    return ColorSpaceTransform(
        arrayOf(
            Rational(1, 1), Rational.ZERO, Rational.ZERO,
            Rational.ZERO, Rational(1, 1), Rational.ZERO,
            Rational.ZERO, Rational.ZERO, Rational(1, 1),
        ),
    )
}

/**
 * size is a fraction of the active array width, and the region is square with that side. For
 * example, width 4000 and size 0.1 give a side of 400. A sensor x of 0.5 then gives ox = 2000 -
 * 200 = 1800.
 */
fun CameraSource.buildMeteringRectangle(
    ctx: Context,
    point: PointF,
    size: Double,
    weight: Int,
): MeteringRectangle {
    val transformedPoint = transformPortraitCoordinatesToSensorCoordinates(ctx, point)
    // If the active array size is unavailable, an all-zero rectangle is returned instead.
    return cameraInfo!!.sensorInfoActiveArraySize?.let {
        val weightedWidth = (it.width() * size).toInt()
        // Center the square region on the point and keep its origin inside the active array
        val ox = (
            MathUtils.clamp(
                (transformedPoint.x * it.width() - (weightedWidth / 2)).toInt(),
                0,
                it.width(),
            )
            )
        // The height offset also uses the width-derived side, because the region is square.
        val oy = (
            MathUtils.clamp(
                (transformedPoint.y * it.height() - (weightedWidth / 2)).toInt(),
                0,
                it.height(),
            )
            )
        MeteringRectangle(ox, oy, weightedWidth, weightedWidth, weight)
    } ?: run {
        MeteringRectangle(0, 0, 0, 0, 0)
    }
}

/**
 * Takes a point normalized to 0..1 and returns another point normalized to 0..1. The mapping
 * depends on the sensor orientation and the current screen orientation. Any orientation other than
 * 0, 90, 180 or 270 throws.
 */
fun CameraSource.transformPortraitCoordinatesToSensorCoordinates(
    ctx: Context,
    point: PointF,
): PointF {
    val orientation = cameraInfo!!.cameraSensorOrientation
    // Rotate normalized screen coordinates into the sensor's frame
    val transformedPoint = when (orientation) {
        0 -> if (ctx.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
            point
        else
            PointF(point.y, 1.0f - point.x)
        // For example, a 90-degree sensor in portrait maps (0.2, 0.7) to (0.7, 0.8).
        90 -> if (ctx.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
            PointF(point.y, 1.0f - point.x)
        else
            point
        180 -> if (ctx.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
            PointF(1.0f - point.x, 1.0f - point.y)
        else
            PointF(1.0f - point.y, point.x)
        270 -> if (ctx.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
            PointF(1.0f - point.y, point.x)
        else
            PointF(1.0f - point.x, 1.0f - point.y)
        else -> throw IllegalArgumentException("Unsupported Sensor Orientation")
    }
    return transformedPoint
}

/**
 * Copies the list elements in order into a nullable array of the same length. An empty list gives
 * an empty array.
 */
fun List<MeteringRectangle>.toArray(): Array<MeteringRectangle?> =
    arrayOfNulls<MeteringRectangle>(this.size).apply {
        this@toArray.forEachIndexed { index, meteringRectangle -> this[index] = meteringRectangle }
    }

/** The same, in the call form the plugins use: buildMeteringRectangle(source, ctx, point, size, weight). */
@JvmName("buildMeteringRectangleFor")
fun buildMeteringRectangle(source: CameraSource, ctx: Context, point: PointF, size: Double, weight: Int): MeteringRectangle =
    source.buildMeteringRectangle(ctx, point, size, weight)
