package app.shared.base.logging;

import app.feed2.AppLog;

/** Log calls of the camera and viewer code, handed on to AppLog. */
public class Logger {

    public static void debug(String tag, String msg) {
        AppLog.logDebug(tag, msg);
    }

    public static void info(String tag, String msg) {
        AppLog.logInfo(tag, msg);
    }

    public static void error(String tag, String msg) {
        AppLog.logError(tag, msg);
    }

    public static void errorWithCause(String tag, String msg, Throwable cause) {
        app.util.AppUtils.logException(tag, msg, cause);
    }
}
