/*
 * Forwards level-named log calls to AppLog, appending a throwable's stack trace to the message
 * after a newline; isLoggable checks the platform level for one fixed tag, whatever tag the caller
 * uses.
 */
package com.beltevik.lansator;

import android.util.Log;

import app.feed2.AppLog;

/**
 * The older versions' log helper (imported as com.beltevik.lansator.DLog): hands on to AppLog,
 * the app's log layer.
 */
public class DLog {
    /**
     * Same value as Log.VERBOSE, for passing to isLoggable.
     */
    public static final int VERBOSE = Log.VERBOSE;

    public static boolean isLoggable(int level) {
        return Log.isLoggable("com.beltevik.lansator", level);
    }

    public static void v(String tag, String msg) {
        AppLog.logVerbose(tag, msg);
    }

    public static void d(String tag, String msg) {
        AppLog.logDebug(tag, msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        // A null throwable adds an empty stack trace, leaving the message and the newline.
        AppLog.logDebug(tag, msg + '\n' + Log.getStackTraceString(t));
    }

    public static void i(String tag, String msg) {
        AppLog.logInfo(tag, msg);
    }

    public static void i(String tag, String msg, Throwable t) {
        AppLog.logInfo(tag, msg + '\n' + Log.getStackTraceString(t));
    }

    public static void w(String tag, String msg) {
        AppLog.logWarning(tag, msg);
    }

    public static void e(String tag, String msg) {
        AppLog.logError(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        AppLog.logError(tag, msg + '\n' + Log.getStackTraceString(t));
    }

    public static void printErrorWithStackTrace(Throwable t) {
        // Leaves the formatting of the throwable to AppLog.
        AppLog.logException(t);
    }
}
