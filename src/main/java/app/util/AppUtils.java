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

    // share
    /** MD5 (hex) of length bytes of the stream from offset: the checksum the upload server's hash is compared with. */
    public static String checksum(java.io.InputStream in, long offset, long length) throws java.io.IOException {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            long skipped = in.skip(offset);
            if (skipped != offset) {
                throw new java.io.IOException("can't skip to " + offset);
            }
            byte[] buf = new byte[16384];
            long left = length;
            int r;
            while (left > 0 && (r = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                md.update(buf, 0, r);
                left -= r;
            }
            return toHex(md.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new java.io.IOException(e);
        }
    }

    /** MD5 (hex) of the whole file. */
    public static String hash(java.io.File file) throws java.io.IOException {
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            return checksum(in, 0, file.length());
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (java.io.IOException ignored) {
        }
    }

    /** The uid of a local item: the name of its file or folder. */
    public static String getUidForPath(java.io.File file) {
        return file.getName();
    }

    /** Version 1 items are zipped folders; version 3 items are single containers of another kind. */
    public static boolean hasFormat(java.io.File file, app.media2.FormatVersion version) {
        byte[] head = new byte[4];
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            if (in.read(head) < 4) {
                return false;
            }
        } catch (java.io.IOException e) {
            return false;
        }
        boolean zip = head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
        if (version == app.media2.FormatVersion.VERSION_1) return zip;
        return version == app.media2.FormatVersion.VERSION_3 && !zip;
    }
}
