package com.beltevik.sdk.camerax.internal.utils

import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.params.RggbChannelVector

/** Touch white balance: the colour under the finger, and the gains that turn it grey. */
object WhiteBalanceUtils {

    /**
     * Mean colour of a width x height box centred on (centerX, centerY), given as fractions of
     * the bitmap's size; the box is cut to the bitmap.
     */
    fun averageColor(source: Bitmap, centerX: Float, centerY: Float, width: Int, height: Int): Int {
        val cx = Math.round(centerX * source.width)
        val cy = Math.round(centerY * source.height)
        val left = maxOf(0, cx - width / 2)
        val right = minOf(source.width, cx + width / 2)
        val top = maxOf(0, cy - height / 2)
        val bottom = minOf(source.height, cy + height / 2)
        var r = 0L
        var g = 0L
        var b = 0L
        var n = 0L
        for (y in top until bottom) {
            for (x in left until right) {
                val c = source.getPixel(x, y)
                r += Color.red(c)
                g += Color.green(c)
                b += Color.blue(c)
                n++
            }
        }
        return if (n == 0L) Color.BLACK else Color.rgb((r / n).toInt(), (g / n).toInt(), (b / n).toInt())
    }

    /**
     * The current gains scaled so the sampled colour comes out grey (green kept as reference).
     * Null without current gains or when the colour has a black channel.
     */
    fun gainsForColor(gains: RggbChannelVector?, color: Int): RggbChannelVector? {
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        if (gains == null || r == 0 || g == 0 || b == 0) return null
        return RggbChannelVector(gains.red * g / r, gains.greenEven, gains.greenOdd, gains.blue * g / b)
    }
}
