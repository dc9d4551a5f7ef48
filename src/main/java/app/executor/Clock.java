/*
 * Turns SystemClock elapsed-realtime nanosecond readings into elapsed milliseconds as doubles,
 * keeping the fraction; for example, 2,500,000 ns between two readings gives 2.5 ms.
 */
package app.executor;

import android.os.SystemClock;

public final class Clock {
    public static final double NANOS_PER_MILLI = Math.pow(10, 6);

    public static double elapsedMillisSince(long nanoSince) {
        return elapsedMillis(nanoSince, nowNanos());
    }

    public static double elapsedMillis(long nanoSince, long nanoEnd) {
        return (nanoEnd - nanoSince) / NANOS_PER_MILLI;
    }

    public static long nowNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }
}
