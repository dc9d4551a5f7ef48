package com.beltevik.sdk.camerax.internal.utils

import android.os.SystemClock

/** The clock a timestamp (ns) was taken on: uptime (System.nanoTime) or realtime (elapsedRealtimeNanos). */
enum class TimeBase {
    TIME_BASE_UNKNOWN,
    TIME_BASE_UPTIME,
    TIME_BASE_REALTIME;

    private fun now(): Long = if (this == TIME_BASE_REALTIME) SystemClock.elapsedRealtimeNanos() else System.nanoTime()

    /** The timestamp moved from this clock onto [target]; unchanged when either is unknown. */
    fun convert(timestamp: Number, target: TimeBase): Double =
        if (this == target || this == TIME_BASE_UNKNOWN || target == TIME_BASE_UNKNOWN) timestamp.toDouble()
        else timestamp.toDouble() + (target.now() - now())

    companion object {
        /** The clock whose current time is nearest to the timestamp. */
        @JvmStatic
        fun fromTimestamp(timestamp: Long): TimeBase {
            val uptime = Math.abs(System.nanoTime() - timestamp)
            val realtime = Math.abs(SystemClock.elapsedRealtimeNanos() - timestamp)
            return if (realtime < uptime) TIME_BASE_REALTIME else TIME_BASE_UPTIME
        }
    }
}
