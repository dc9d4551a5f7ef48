/*
 * Zips each file under MediaUtils.fyusesDir into one archive, with entry names relative to that
 * folder, and unpacks such an archive back there. Both report cumulative bytes through a
 * ProgressListener, and both log any IOException and return false.
 */
package app.feed2;

import android.content.Context;

import app.util.AppUtils;
import app.util.MediaUtils;

import app.net.ProgressCallbacks;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Backup of the local captures (MediaUtils.fyusesDir) into one zip file and restore from it, with
 * progress in bytes.
 */
public final class DiskUtils {

    private DiskUtils() {
    }

    /** Bytes a backup takes: the size of the local captures. */
    public static long getBackupSize(Context context) {
        return MediaUtils.getFolderSize(MediaUtils.fyusesDir);
    }

    public static boolean createBackup(Context context, File dst, ProgressCallbacks.ProgressListener listener) {
        File root = MediaUtils.fyusesDir;
        long total = getBackupSize(context);
        // done is a one-slot array so the lambda can update it; before holds the bytes of earlier
        // files, so a transferred of 200 after a 300-byte file reports 500.
        long[] done = {0};
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dst)))) {
            for (File file : MediaUtils.listFilesRecursive(root)) {
                // relativize strips the root, so root/a/b.jpg is stored as a/b.jpg.
                out.putNextEntry(new ZipEntry(root.toURI().relativize(file.toURI()).getPath()));
                try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
                    final long before = done[0];
                    AppUtils.copyStream(in, out, total, (transferred, size) -> {
                        done[0] = before + transferred;
                        listener.onProgress(done[0], total);
                    });
                }
                out.closeEntry();
            }
            return true;
        } catch (IOException e) {
            AppLog.logException(e);
            return false;
        }
    }

    public static boolean restoreBackup(Context context, File src, ProgressCallbacks.ProgressListener listener) {
        File root = MediaUtils.fyusesDir;
        // The total here is the compressed archive length while done counts the bytes written, so
        // the reported value is capped at total.
        long total = src.length();
        long[] done = {0};
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(src)))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(root, entry.getName());
                // Rejects any entry whose canonical path leaves root, such as ../x; the separator
                // suffix stops a sibling folder whose name starts with root's name from matching.
                if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                    throw new IOException("Entry outside target directory: " + entry.getName());
                }
                file.getParentFile().mkdirs();
                try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                    final long before = done[0];
                    // Copying from the zip stream reads only the current entry's data, and an
                    // existing file of the same name is overwritten.
                    AppUtils.copyStream(in, out, total, (transferred, size) -> {
                        done[0] = before + transferred;
                        listener.onProgress(Math.min(done[0], total), total);
                    });
                }
            }
            return true;
        } catch (IOException e) {
            AppLog.logException(e);
            return false;
        }
    }
}
