/*
 * Batches session data held as bit strings, packs each batch into bytes and uploads it on a single
 * background thread, keeping overflow in SharedPreferences. send makes the first batch pending and
 * calls trySend. While a batch is pending, later batches are merged into the stored SESSIONS
 * string and COUNT. UploadTask reports through UploadCallback, which either resends the stored
 * sessions or resets storage. A retryable failure stores the pending batch and sets backoffStart,
 * and trySend then stores batches instead of uploading them for about ten seconds.
 */
package app.telemetry.gesture;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.AppUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SessionManager {
    public StringBuilder pendingBuilder;
    public int pendingCount;
    public long startTime;
    public int sessionCount;
    public final SharedPreferences prefs;
    public int version;
    public ExecutorService executor;
    public long backoffStart = -1;
    public UploadCallback callback = new UploadCallback(this);

    public SessionManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("must provide valid context");
        }
        // Count, start time and format version survive restarts. With no stored sessions, the
        // start time is now and version 9 is written. Stored data that has no V entry is treated
        // as version 8.
        this.prefs = context.getSharedPreferences("VIEWLYTICS_STORE", Context.MODE_PRIVATE);
        this.sessionCount = this.prefs.getInt("COUNT", 0);
        if (this.sessionCount > 0) {
            this.startTime = this.prefs.getLong("TIME", System.currentTimeMillis());
            this.version = this.prefs.getInt("V", 8);
        } else {
            this.startTime = System.currentTimeMillis();
            this.version = 9;
            this.prefs.edit().putInt("V", this.version).apply();
        }
    }

    public final boolean trySend(StringBuilder data, int count) {
        // True means sending is allowed: no backoff is recorded, or more than 10
        // s have passed. For example, 10999 ms divides to 10, which still counts as backoff.
        boolean canSend = this.backoffStart < 0 || (System.currentTimeMillis() - this.backoffStart) / 1000 > 10;
        // While backing off, the batch is merged into storage and the pending slot is freed, so
        // the next send can take it again.
        if (!canSend) {
            saveSessions(data, count);
            clearPending();
            return true;
        }
        try {
            // The header is toBinaryPadded of 9 with width 5, then the bits 00, then the batch
            // count with width 16, followed by the data bits. An OverflowException from these
            // calls ends the attempt in the catch below.
            byte[] bytes = toBytes(
                    new StringBuilder().append(GestureAnalytics.toBinaryPadded(9, 5))
                            .append("00")
                            .append(GestureAnalytics.toBinaryPadded(count, 16))
                            .append(data)
            );
            if (bytes != null && bytes.length > 0) {
                UploadTask task = new UploadTask(bytes, this.callback);
                this.getExecutor().submit(task);
                // Start time and TIME are refreshed only when an upload was actually submitted. A
                // null or empty byte result skips both.
                this.startTime = System.currentTimeMillis();
                this.prefs.edit().putLong("TIME", this.startTime).apply();
            }
        } catch (GestureAnalytics.OverflowException e) {
            // On overflow with no pending batch, the stored sessions are wiped. Otherwise the
            // pending batch is dropped and the stored sessions are tried again. Both paths return
            // false.
            if (this.pendingBuilder == null) {
                reset();
            } else {
                this.clearPending();
                resendPending();
            }
            return false;
        }
        return true;
    }

    public static byte[] toBytes(StringBuilder binary) {
        byte[] result = null;
        try {
            // Pads with zero bits to a multiple of 8 and changes the caller's builder. For
            // example, 23 header bits plus 10 data bits make 33, which is padded to 40 and gives 5
            // bytes.
            while (binary.length() % 8 != 0) {
                binary.append('0');
            }
            result = new byte[binary.length() / 8];
            for (int i = 0; i < binary.length(); i++) {
                if (binary.charAt(i) == '1') {
                    // Bit i goes into byte i/8, most significant bit first. For i = 10, 7 - 2 = 5,
                    // so byte 1 gets the value 32. Any character other than '1' counts as 0.
                    result[i / 8] |= 1 << (7 - (i % 8));
                }
            }
        } catch (Exception e) {
            // Any exception is logged and null is returned, which trySend treats the same as an
            // empty result.
            AppUtils.error("SessionManager", e.getMessage());
        }
        return result;
    }

    public ExecutorService getExecutor() {
        if (this.executor == null) {
            // Created lazily on first use. A single thread runs uploads one after another in
            // submission order.
            this.executor = Executors.newSingleThreadExecutor();
        }
        return this.executor;
    }

    public synchronized void send(StringBuilder builder, int count) {
        if (builder != null && builder.length() > 0) {
            // pendingBuilder marks the one batch in flight. Later batches go to storage until a
            // callback clears the slot.
            if (this.pendingBuilder == null) {
                this.pendingBuilder = builder;
                this.pendingCount = count;
                this.trySend(builder, count);
            } else {
                this.saveSessions(builder, count);
            }
        }
    }

    /**
     * Whole seconds since startTime, which is the last submitted upload, the stored TIME, or the
     * first-launch time.
     */
    public int getElapsedSeconds() {
        return (int) ((System.currentTimeMillis() - this.startTime) / 1000);
    }

    public synchronized void saveSessions(StringBuilder builder, int count) {
        // Nothing is stored once the count reaches 10000, or for a null or empty batch. The new
        // batch is placed in front of the previously stored string.
        if (this.sessionCount >= 10000 || builder == null || builder.length() <= 0) return;
        if (9 == this.version) {
            String stored = this.prefs.getString("SESSIONS", null);
            if (stored != null) {
                builder.append(stored);
            }
        } else {
            // Data stored under another format version is discarded: the count restarts at 0 and
            // only this batch is written as version 9.
            this.sessionCount = 0;
            this.version = 9;
            this.prefs.edit().putInt("V", this.version).apply();
        }
        this.prefs.edit().putString("SESSIONS", builder.toString()).apply();
        this.sessionCount += count;
        this.prefs.edit().putInt("COUNT", this.sessionCount).apply();
    }

    public void resendPending() {
        if (this.sessionCount > 0) {
            // Sends the whole stored string as one batch counted by sessionCount, without making
            // it the pending batch.
            this.trySend(new StringBuilder(this.prefs.getString("SESSIONS", null)), this.sessionCount);
        }
    }

    public final void clearPending() {
        this.pendingBuilder = null;
        this.pendingCount = 0;
    }

    public final synchronized void reset() {
        // Clears the stored sessions and the count and sets the version to 9. The in-memory
        // pending batch is left as it is.
        this.sessionCount = 0;
        this.prefs.edit().remove("SESSIONS").apply();
        this.prefs.edit().remove("COUNT").apply();
        if (this.version != 9) {
            this.version = 9;
            this.prefs.edit().putInt("V", this.version).apply();
        }
    }
}
