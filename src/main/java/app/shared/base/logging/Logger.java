package app.shared.base.logging;

/** Log calls of the camera and viewer code: AppUtils's (debug, info, error, handed on to AppLog), and errorWithCause. */
public class Logger extends app.util.AppUtils {

    public static void errorWithCause(String tag, String msg, Throwable cause) {
        app.util.AppUtils.logException(tag, msg, cause);
    }
}
