/*
 * Wraps android.util.Log so every message goes out under one fixed tag, with the caller's tag in
 * brackets and a millisecond timestamp in front, as "<timestamp> [tag]: msg". The level methods
 * silently drop null messages, and the crash and exception helpers build on logDebug.
 */
package app.feed2;

import android.util.Log;

import app.config.AnalyticsEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppLog {

    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside the synchronized static
     * methods below.
     */
    public static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    public static synchronized void logDebug(String tag, String msg) {
        if (msg != null) {
            Log.d("com.beltevik.lansator", timestampFormat.format(new Date()) + " [" + tag + "]: " + msg);
        }
    }

    public static synchronized void logInfo(String tag, String msg) {
        if (msg != null) {
            Log.i("com.beltevik.lansator", timestampFormat.format(new Date()) + " [" + tag + "]: " + msg);
        }
    }

    public static synchronized void logVerbose(String tag, String msg) {
        if (msg != null) {
            Log.v("com.beltevik.lansator", timestampFormat.format(new Date()) + " [" + tag + "]: " + msg);
        }
    }

    /**
     * logCaution and logWarning both write at warning level, just as logError and logFailure both
     * write at error level.
     */
    public static synchronized void logCaution(String tag, String msg) {
        if (msg != null) {
            Log.w("com.beltevik.lansator", timestampFormat.format(new Date()) + " [" + tag + "]: " + msg);
        }
    }

    public static synchronized void logWarning(String tag, String msg) {
        if (msg != null) {
            Log.w("com.beltevik.lansator", timestampFormat.format(new Date()) + " [" + tag + "]: " + msg);
        }
    }

    public static synchronized void logError(String tag, String msg) {
        if (msg != null) {
            Log.e("com.beltevik.lansator", timestampFormat.format(new Date()) + " [" + tag + "]: " + msg);
        }
    }

    public static synchronized void logFailure(String tag, String msg) {
        if (msg != null) {
            Log.e("com.beltevik.lansator", timestampFormat.format(new Date()) + " [" + tag + "]: " + msg);
        }
    }

    /**
     * String concatenation turns a null message into the text "null", so this first line is always
     * written.
     */
    public static void logCrash(Throwable t) {
        logDebug("AppEvent", AnalyticsEvent.FY_APP_CRASH.value + " " + t.getMessage());
        logDebug("AppEvent", Log.getStackTraceString(t));
    }

    /**
     * A throwable without a message gives a null first line, which logDebug drops, leaving only
     * the stack trace.
     */
    public static void logException(Throwable t) {
        logDebug("AppEvent", t.getMessage());
        logDebug("AppEvent", Log.getStackTraceString(t));
    }
}
