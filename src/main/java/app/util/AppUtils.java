package app.util;

import app.feed2.AppLog;

/**
 * The shared helpers that the code imports as AppUtils under many packages: one class, the log
 * methods handing on to AppLog.
 */
public class AppUtils {

    public static void log(String tag, String msg) {
        AppLog.logDebug(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        AppLog.logDebug(tag, msg);
    }

    public static void debug(String tag, String msg) {
        AppLog.logDebug(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        AppLog.logInfo(tag, msg);
    }

    public static void info(String tag, String msg) {
        AppLog.logInfo(tag, msg);
    }

    public static void logMessage(String tag, String msg) {
        AppLog.logInfo(tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        AppLog.logWarning(tag, msg);
    }

    public static void warn(String tag, String msg) {
        AppLog.logWarning(tag, msg);
    }

    public static void logError(String tag, String msg) {
        AppLog.logError(tag, msg);
    }

    public static void error(String tag, String msg) {
        AppLog.logError(tag, msg);
    }

    public static void logException(String tag, String msg, Throwable t) {
        AppLog.logError(tag, msg);
        AppLog.logException(t);
    }

    // login
    /** Hides the soft keyboard of the activity's focused window (flags as for hideSoftInputFromWindow). */
    public static void hideKeyboard(android.app.Activity activity, int flags) {
        android.view.View focus = activity.getCurrentFocus();
        if (focus != null) {
            ((android.view.inputmethod.InputMethodManager) activity.getSystemService(
                    android.content.Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), flags);
        }
    }

    /** Shows an image file in the view; the file is read anew each time, as it may have been replaced. */
    public static void loadImageFile(android.app.Activity activity, String path, android.widget.ImageView view) {
        com.bumptech.glide.Glide.with(activity).load(new java.io.File(path)).skipMemoryCache(true)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).into(view);
    }
}
