/*
 * Builds a histogram of the time between successive recordSample calls, in whole milliseconds, and
 * logs it periodically from its own thread. One instance is created when the class loads, and only
 * if the SDK metadata bundle enables it. The reporting flag is shared with printHistogram, so a
 * sample that arrives during printing and reset is dropped instead of counted. Reports run only
 * while reportIntervalMs is positive.
 */
package app.telemetry;

import android.os.Bundle;
import android.util.Log;

import app.executor.Clock;

import com.beltevik.sdk.common.LansatorSDK;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/*
    This worker thread keeps track of motion sensor interval delays.
    To enable this feature, set the option "debug.view.latency" to true in the SDK bundle.
    The more often the {#recordSample} method gets called
    the better are the statistics for the reported histogram.

*/
public class LatencyMonitor extends Thread
{
    public static LatencyMonitor instance;

    public boolean stopped = false;

    /**
     * Bucket i counts intervals that round to i ms. Intervals of 499 ms or more all land in the
     * last bucket.
     */
    public long histogram[] = new long[500];

    public long lastTimestamp = 0;

    public long sampleCount = 0;

    public AtomicBoolean reporting = new AtomicBoolean(false);

    /**
     * A value of zero or less turns reporting off. For example, 5000 prints on every fifth
     * one-second tick.
     */
    public static int reportIntervalMs = -1;

    static
    {
        Bundle b = LansatorSDK.getMetaData();
        instance = b != null && b.getBoolean("debug.view.latency") ? new LatencyMonitor() : null;
    }

    public static void recordSample()
    {
        if (instance == null)
        {
            return;
        }
        synchronized (instance)
        {
            long time = Clock.nowNanos();
            // The first call only stores a timestamp, because there is no earlier sample to
            // measure from.
            if (instance.lastTimestamp != 0)
            {
                // For example, 16.4 ms rounds to 16 and increments histogram[16], while 731 ms is
                // clamped to index 499.
                int intervalMs = (int) Math.round(Clock.elapsedMillis(instance.lastTimestamp, time));
                if (intervalMs >= 0 && instance.reporting.compareAndSet(false, true))
                {
                    intervalMs = Math.min(intervalMs, instance.histogram.length - 1);
                    ++instance.histogram[intervalMs];
                    ++instance.sampleCount;
                    instance.reporting.set(false);
                }
            }
            instance.lastTimestamp = time;
        }
    }

    public final void printHistogram()
    {
        // With fewer than 10 samples nothing is printed or reset, so samples keep building up
        // until the next tick.
        if (sampleCount < 10)
        {
            return;
        }
        if (reporting.compareAndSet(false, true))
        {
            // length is trimmed to the highest non-empty bucket. For example, if only buckets 16
            // and 17 hold counts, length ends at 17.
            int length = histogram.length - 1;
            for (int i = length; i >= 0; --i)
            {
                if (histogram[i] != 0)
                {
                    break;
                }
                --length;
            }
            long count = 0;
            long max = 0;
            long intervalSum = 0;
            for (int i = 0; i <= length; ++i)
            {
                if (histogram[i] > max)
                {
                    max = histogram[i];
                }
                intervalSum += i * histogram[i];
                count += histogram[i];
            }
            // The bars are scaled so the fullest bucket prints 65 '#'. For example, with max 130,
            // a bucket holding 40 prints 20.
            float scale = 65f / max;

            boolean skipping = false;
            // The "max" shown in the header is the highest non-empty bucket index, not the largest
            // count.
            Log.i("MST", "Motion sensor interval histogram (max: " + length + " ms, avg: "
                    + (float) intervalSum / count + " ms, count=" + sampleCount + "):");
            for (int i = 0; i <= length; ++i)
            {
                // Two or more empty buckets in a row print as one "..." line until the next
                // non-empty bucket. A single empty bucket still gets its own line.
                if (skipping)
                {
                    if (histogram[i] == 0)
                    {
                        continue;
                    }
                    skipping = false;
                } else if (histogram[i] == 0 && i < length && histogram[i + 1] == 0)
                {
                    Log.i("MST", "...");
                    skipping = true;
                    continue;
                }
                String header = String.format(Locale.US, "%3d - %3d [ms]: ", i, i + 1);
                int maxSamples = Math.round(histogram[i] * scale);
                String line;
                if (maxSamples > 0)
                {
                    char[] bar = new char[maxSamples];
                    Arrays.fill(bar, '#');
                    line = new String(bar);
                } else
                {
                    line = "";
                }
                Log.i("MST", header + line + " (" + histogram[i] + ")");
            }

            // After printing, the counts start again from zero for the next interval.
            sampleCount = 0;
            Arrays.fill(histogram, 0);
            reporting.set(false);
        }

    }

    @Override
    public void finalize() throws Throwable
    {
        // Setting stopped and interrupting the sleep makes run return, and join then waits for it.
        stopped = true;
        this.interrupt();
        this.join();
    }


    @Override
    public void run()
    {
        int sinceLastReportMs = 0;
        for (; ; )
        {
            if (stopped)
            {
                return;
            }
            try
            {
                // Time is counted in whole seconds, so the effective interval is rounded up to a
                // multiple of 1000 ms.
                Thread.sleep(1000);
                if (reportIntervalMs > 0)
                {
                    sinceLastReportMs += 1000;
                    if (sinceLastReportMs >= reportIntervalMs)
                    {
                        printHistogram();
                        sinceLastReportMs = 0;
                    }
                } else
                {
                    sinceLastReportMs = 0;
                }
            } catch (InterruptedException ignore)
            {
            }
        }
    }

    public LatencyMonitor()
    {
        setName("MotionStatistics");
        start();
    }
}
