package app.common.files;

import java.io.File;

/** Checks on a capture's bundle directory. */
public final class BundleFiles {
    /** A file changed this recently means the recorder is still writing the bundle. */
    public static final long WRITE_QUIET_MS = 500;

    public static boolean isBeingWritten(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return false;
        long now = System.currentTimeMillis();
        for (File f : files) {
            if (now - f.lastModified() < WRITE_QUIET_MS) return true;
        }
        return false;
    }
}
