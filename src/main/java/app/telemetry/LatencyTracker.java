/*
 * Collects render latency and per-image decode times into one-millisecond histograms and logs them
 * as text bar charts. The single instance exists only when the SDK metadata flag is true, and its
 * own thread wakes every second to drop entries older than 2000 ms, fold finished records into the
 * histograms and, when debugIntervalMs is positive, print the stats. The two maps are guarded by
 * the instance monitor. The busy flag keeps flushCompleted, printStats and reset from overlapping:
 * flush and print skip a tick when it is held, while reset waits for it.
 */
package app.telemetry;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.executor.Clock;

import com.beltevik.sdk.common.LansatorSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Measures latency and how long does it takes to decode frames
 *
 * When it's enabled, it collects latency and image access stats,
 * these statistics can be dumped into the log
 */
public class LatencyTracker extends Thread {
    /**
     * Null when the SDK metadata is missing or the flag is false; markRenderEnd checks this and
     * does nothing in that case.
     */
    public static final LatencyTracker INSTANCE;
    /**
     * At -1 the run loop never prints. A positive value is counted in whole one-second ticks, so
     * 2500 prints on every third tick (1000 and 2000 are below it, 3000 is not).
     */
    public static int debugIntervalMs;

    /** If enabled, then all latency records are placed here */
    public HashMap<Long, LatencyRecord> pendingRecords = new HashMap<>();

    /** If enabled, request times are stored here until we get a response */
    public HashMap<Long, StartTime> pendingRequests = new HashMap<>();

    // Histogram bins for latency values
    public long[] renderHistogram;
    /**
     * Bin i counts values that round to i ms. Larger values are added to the last bin, so that bin
     * also holds everything beyond the array length.
     */
    public long[] decodeHistogram;

    /**
     * Set by finalize; the run loop checks it once per tick.
     */
    public boolean stopped = false;

    public long cachedAccesses = 0;
    public long totalAccesses = 0;
    /**
     * Records folded in since the last reset; printStats stays silent until it reaches 10.
     */
    public long recordCount = 0;

    /**
     * A try-lock over the histograms and counters, separate from the monitor that guards the maps.
     */
    public AtomicBoolean busy = new AtomicBoolean(false);

    public int imageWidth = 0;
    public int imageHeight = 0;
    /**
     * These three only appear in the printStats header.
     */
    public String lansatorId = null;

    static {
        // Runs during class initialization, so the tracker thread starts as soon as the class is
        // first used with the flag set.
        final Bundle metaData = LansatorSDK.getMetaData();
        INSTANCE = metaData == null ? null :
                metaData.getBoolean("debug.view.latency") ? new LatencyTracker() : null;
        debugIntervalMs = -1;
    }

    public LatencyTracker() {
        renderHistogram = new long[240]; // 240 msec maximum latency
        decodeHistogram = new long[120]; // 120 msec maximum latency
        Arrays.fill(renderHistogram, 0);
        Arrays.fill(decodeHistogram, 0);

        setName("LatencyTracker");
        // The thread starts inside the constructor, so run() may begin before the caller receives
        // the object.
        start();
    }

    /**
     * Stores the render end time of a known record,
     * otherwise starts timing the request
     * @param id record id
     * @param timestamp render end time
     */
    public static void markRenderEnd(long id, long timestamp) {
        if (INSTANCE != null) {
            synchronized (INSTANCE) {
                // A known id gets its renderEnd, which lets the next flushCompleted tick collect
                // it. An unknown id starts a StartTime in pendingRequests instead, and
                // expireOldEntries drops it after 2000 ms.
                if (INSTANCE.pendingRecords.containsKey(id)) {
                    LatencyRecord existing = INSTANCE.pendingRecords.get(id);
                    existing.renderEnd = timestamp;
                } else {
                    INSTANCE.pendingRequests.put(id, new StartTime());
                }
            }
        }
    }

    /**
     * Called periodically, it prints aggregated stats
     */
    public final void printStats() {
        // Too few samples to be worth printing.
        if (recordCount < 10) return;

        // If a flush or reset holds the flag, this round is skipped rather than waiting.
        boolean locked = busy.compareAndSet(false, true);

        if (!locked) {
            return;
        }

        try {
            // Remove last zeros;
            int lastBin = renderHistogram.length - 1;
            for (int i = renderHistogram.length - 1; i >= 0; i--) {
                if (renderHistogram[i] != 0) break;
                lastBin = i - 1;
            }

            long bigestValue = 0;
            long sumValue = 0;
            long elementCount = 0;
            for (int i = 0; i <= lastBin; i++) {
                if (renderHistogram[i] > bigestValue)
                    bigestValue = renderHistogram[i];
                // The bin index stands for the value, so the average is in whole ms. Two samples
                // in bin 3 and one in bin 6 give (6+6)/3 = 4.
                sumValue += i * renderHistogram[i];
                elementCount += renderHistogram[i];
            }

            // Longest histogram bar in characters
            final float maxDisplaySize = 65.0f;
            // Scales so the fullest bin draws 65 '#'. With a largest count of 130 the scale is
            // 0.5, so a bin of 7 draws round(3.5) = 4 characters.
            float scaling = maxDisplaySize / (float) bigestValue;

            Log.i("VLT", "Stats for lansator " + lansatorId + " dim=" + imageWidth + "x" + imageHeight);
            Log.i("VLT", "On device: " + Build.MANUFACTURER + " - " + Build.MODEL);
            // "max" is the last non-empty bin index, not the largest sample itself.
            Log.i("VLT", "Render latency histogram (max: " + lastBin + " ms,"
                    + " avg: " + ((float) sumValue / (float) elementCount) + " ms):");

            for (int i = 0; i <= lastBin; i++) {
                String label = String.format("%3d - %3d [ms]: ", i, (i + 1));
                int count = Math.round(renderHistogram[i] * scaling);
                String str = "";
                if (count > 0) {
                    char[] data = new char[count];
                    Arrays.fill(data, '#');
                    str = new String(data);
                }
                Log.i("VLT", label + str + " (" + renderHistogram[i] + ")");
            }

            // The decode histogram is trimmed, averaged and drawn the same way as the render one.
            lastBin = decodeHistogram.length - 1;
            for (int i = decodeHistogram.length - 1; i >= 0; i--) {
                if (decodeHistogram[i] != 0) break;
                lastBin = i - 1;
            }
            bigestValue = 0;
            sumValue = 0;
            elementCount = 0;
            for (int i = 0; i <= lastBin; i++) {
                if (decodeHistogram[i] > bigestValue)
                    bigestValue = decodeHistogram[i];
                sumValue += i * decodeHistogram[i];
                elementCount += decodeHistogram[i];
            }
            scaling = maxDisplaySize / (float) bigestValue;
            Log.i("VLT", "Decoding time histogram (max: " + lastBin + " ms,"
                    + " avg: " + ((float) sumValue / (float) elementCount) + " ms):");

            for (int i = 0; i <= lastBin; i++) {
                String label = String.format("%3d - %3d [ms]: ", i, (i + 1));
                int count = Math.round(decodeHistogram[i] * scaling);
                String str = "";
                if (count > 0) {
                    char[] data = new char[count];
                    Arrays.fill(data, '#');
                    str = new String(data);
                }
                Log.i("VLT", label + str + " (" + decodeHistogram[i] + ")");
            }

            Log.i("VLT", "Total image accesses: " + totalAccesses);
            // Cached accesses as a percentage of totalAccesses, which counts both cached and
            // decoded accesses.
            Log.i("VLT", "Cached image accesses: " + cachedAccesses + " (hit-rate: "
                    + cachedAccesses * 100.0f / totalAccesses + "%)");
        } finally {
            // Released in finally so a logging failure does not leave flush and print blocked for
            // good.
            busy.set(false);
        }
    }

    /**
     * Collect completed state run records
     */
    public final void flushCompleted() {
        // Skips this tick if printStats or reset holds the flag; completed records simply wait for
        // the next tick.
        boolean locked = busy.compareAndSet(false, true);

        if (!locked) {
            return;
        }

        try {
            ArrayList<LatencyRecord> running = new ArrayList<>();

            // Collect the completed runs
            synchronized (this) {
                Iterator it = pendingRecords.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Long, LatencyRecord> pair = (Map.Entry<Long, LatencyRecord>) it.next();
                    // A non-zero renderEnd marks a record as finished.
                    if (pair.getValue().renderEnd > 0) {
                        it.remove();
                        running.add(pair.getValue());
                    }
                }
            }

            for (LatencyRecord record : running) {
                // Collect statistics
                // Render times
                int milliSec = (int) Math.round(Clock.elapsedMillis(record.renderStart, record.renderEnd));
                // A negative span stops this batch. The remaining records were already removed
                // from the map, so they are not counted.
                if (milliSec < 0) {
                    Log.e("VLT", "Error in latency (" + milliSec + "), bailing out");
                    break;
                }

                // Clamps the value, so 300 ms lands in bin 239.
                if (milliSec >= renderHistogram.length) {
                    renderHistogram[renderHistogram.length - 1] += 1;
                } else {
                    renderHistogram[milliSec] += 1;
                }
                // Decoding times, averaged over the decoded images
                if (record.accessCount > 0 && record.decodeStart > 0) {
                    // Averages over the decoded images and adds one count per image. A 30 ms span
                    // over 3 accesses adds 3 to bin 10.
                    int decodeMillis = (int) Math.round(Clock.elapsedMillis(record.decodeStart, record.decodeEnd) / record.accessCount);
                    if (decodeMillis >= decodeHistogram.length) {
                        decodeHistogram[decodeHistogram.length - 1] += record.accessCount;
                    } else {
                        decodeHistogram[decodeMillis] += record.accessCount;
                    }
                }
                cachedAccesses += record.cachedCount;
                // Counts both decoded and cached accesses, which makes it the denominator of the
                // hit rate.
                totalAccesses += record.accessCount + record.cachedCount;
                recordCount += 1;
            }
        } finally {
            busy.set(false);
        }
    }

    /**
     * Periodically it clears out old entries
     */
    public final void expireOldEntries() {
        // Requests still unanswered after 2000 ms are dropped.
        synchronized (this) {
            Iterator it = pendingRequests.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, StartTime> pair = (Map.Entry<Long, StartTime>) it.next();
                double elapsed = Clock.elapsedMillisSince(pair.getValue().startTime);
                if (elapsed > 2000) {
                    it.remove();
                }
            }
        }

        // Records are expired by their createdAt time, in a separate locked block.
        synchronized (this) {
            Iterator it = pendingRecords.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, LatencyRecord> pair = (Map.Entry<Long, LatencyRecord>) it.next();
                double elapsed = Clock.elapsedMillisSince(pair.getValue().createdAt);
                if (elapsed > 2000) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Spins until it owns busy, so a reset never runs in the middle of a flush or print. It then
     * clears the stats and both maps under the monitor.
     */
    public final void reset() {
        while (!busy.compareAndSet(false, true));

        try {
            synchronized (this) {
                Arrays.fill(renderHistogram, 0);
                Arrays.fill(decodeHistogram, 0);

                recordCount = 0;
                cachedAccesses = 0;
                totalAccesses = 0;
                pendingRecords.clear();
                pendingRequests.clear();
            }
        } finally {
            busy.set(false);
        }
    }

    /**
     * Sets stopped, interrupts the one-second sleep so the loop sees the flag, then waits for the
     * thread to end.
     */
    @Override
    public void finalize() throws Throwable {
        // Stop the thread execution and wait for it to finish
        stopped = true;
        interrupt();
        join();
    }

    @Override
    public void run() {
        // Tracks milliseconds since the last print, advanced by one tick per loop.
        int countdownMs = 0;
        while (!stopped) {
            try {
                // Each tick expires old entries before flushing, so a record older than 2000 ms is
                // removed before it can be collected.
                Thread.sleep(1000);
                expireOldEntries();
                flushCompleted();
                if (debugIntervalMs > 0) {
                    countdownMs += 1000;
                    // Skips printing until enough ticks have passed.
                    if (countdownMs < debugIntervalMs) continue;
                    countdownMs = 0;
                    printStats();
                }
            } catch (InterruptedException irq) {
                Log.d("VLT", "Interrupted");
            }
        }
    }
}
