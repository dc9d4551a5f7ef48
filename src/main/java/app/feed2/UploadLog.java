/*
 * Keeps upload records in each lansator's folder under the public path. There, uploaded.txt holds
 * one serverId;millis line per upload, and thumb.jpg marks the lansator as present. recordUpload
 * appends to that log and readUploads turns it into a map. loadLansatorInfo combines the thumbnail
 * and the map into a CacheEntry. listFyuses asks a content provider for lansator files and builds
 * an entry for each folder they lie in.
 */
package app.feed2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import app.model2.CacheEntry;
import app.util.MediaUtils;
import app.util2.StringUtil;

import app.util.AppUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Log parser
 */
public class UploadLog {
    /**
     * Class.toString gives "class " followed by the full class name, so the log tag carries that
     * prefix.
     */
    public static final String TAG = UploadLog.class.toString();

    /**
     * Write log entry that we've uploaded the Lansator with the serverId
     */
    public static boolean recordUpload(String dirname, String serverId) {
        // Appends one "serverId;millis" line to uploaded.txt in the lansator's public folder,
        // creating folders and file as needed. Returns false when creating the file or writing the
        // line throws; the error is logged.
        File logFile = new File(StringUtil.appendTwo(new StringBuilder().append(MediaUtils.getPublicFyusesPath()).append(File.separator).append(dirname),File.separator, "uploaded.txt"));
        BufferedWriter buf = null;

        try {
            if (!logFile.getParentFile().exists()) {
                logFile.getParentFile().mkdirs();
            }

            if (!logFile.exists()) {
                logFile.createNewFile();
            }

            // Example: server id abc uploaded at 1700000000000 ms writes the line
            // abc;1700000000000.
            String log = serverId + ";" + System.currentTimeMillis();

            try {
                // Opening in append mode keeps the earlier records.
                buf = new BufferedWriter(new FileWriter(logFile, true));
                buf.write(log);
                buf.newLine();
                buf.flush();
            } catch (IOException e) {
                AppLog.logException(e);
                return false;
            } finally {
                AppUtils.closeQuietly(buf);
            }

            return true;
        } catch (IOException e) {
            AppLog.logException(e);
        }

        return false;
    }

    /**
     * Read uploads log for the lansator with id <dirname>
     */
    public static NavigableMap<String, Long> readUploads(String dirname) {
        // A TreeMap keeps server ids in string order, not upload order, and if an id appears on
        // several lines, the last line's time wins.
        NavigableMap<String, Long> uploadsList = new TreeMap<>();
        File uploadLogFile = new File(StringUtil.appendTwo(new StringBuilder().append(MediaUtils.getPublicFyusesPath()).append(File.separator).append(dirname), File.separator, "uploaded.txt"));

        // A missing log gives an empty map, and if reading stops on an error, the lines read so
        // far are still parsed.
        if (uploadLogFile.exists()) {
            StringBuilder builder = new StringBuilder();
            BufferedReader br = null;

            if (uploadLogFile.exists()) {
                try {
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(uploadLogFile), "UTF8"));
                    String line;

                    while ((line = br.readLine()) != null) {
                        builder.append(line);
                        builder.append('\n');
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                } finally {
                    AppUtils.closeQuietly(br);
                }
            }

            String[] uploads = builder.toString().split("\n");
            String[] parts;

            for (String line : uploads) {
                if (TextUtils.isEmpty(line)) {
                    continue;
                }

                if (!line.contains(";")) {
                    continue;
                }

                // Example: abc;1700000000000 gives key abc and value 1700000000000. A line like
                // abc; splits into one part, and the resulting index error is caught and logged,
                // as is a time that is not a number.
                parts = line.split(";");

                try {
                    uploadsList.put(parts[0], Long.parseLong(parts[1]));
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        }

        return uploadsList;
    }

    /**
     * Returns a CacheEntry for the given dirname, with the key, label, lastAccess and the uploads log as index,
     * or null if the thumbnail is missing
     */
    public static CacheEntry loadLansatorInfo(String dirname) {
        // The lansator counts as present only if thumb.jpg exists, and that file's modification time
        // becomes lastAccess.
        CacheEntry entry = new CacheEntry();

        entry.key = dirname;

        File thumbFile = new File(StringUtil.appendTwo(new StringBuilder().append(MediaUtils.getPublicFyusesPath()).append(File.separator).append(entry.key),File.separator, "thumb.jpg"));

        entry.label = thumbFile.toString();

        if (!thumbFile.exists()) {
            AppLog.logError(TAG, "the lansator seems to no longer exist as the thumbnail is missing: " + dirname);
            return null;
        }

        entry.lastAccess = thumbFile.lastModified();

        File uploadLog = new File(StringUtil.appendTwo(new StringBuilder().append(MediaUtils.getPublicFyusesPath()).append(File.separator).append(dirname),File.separator, "uploaded.txt"));

        // Only lansators that have an upload log are pinned and get the parsed uploads as their
        // index.
        if (uploadLog.exists()) {
            entry.pinned = true;
            entry.index = readUploads(dirname);
        }

        return entry;
    }

    /**
     * Returns an empty list for a null context, a null cursor or no rows, and rows whose folder
     * has no thumbnail are left out.
     */
    public static List<CacheEntry> listFyuses(Context ctx) {
        List<CacheEntry> entries = new ArrayList<>();

        if (ctx == null) {
            return entries;
        }

        ContentResolver cr = ctx.getContentResolver();
        Cursor cur = null;

        Uri pathUri = Uri.parse("content://com.beltevik.lansator.contentprovider.app");

        final String FILENAME = "FILENAME";
        final String FILE = "FILE";
        final String METADATA = "METADATA";

        String[] cols = new String[]{FILENAME, FILE, METADATA};
        String selection = null;
        String[] selectionArgs = null;

        cur = cr.query(pathUri, cols, selection, selectionArgs, null);

        if (cur == null) {
            return entries;
        }

        try {

            // moveToFirst on an empty cursor leaves it after the last row, which the check below
            // catches.
            cur.moveToFirst();

            if (cur.isAfterLast()) {
                return entries;
            }

            while (!cur.isAfterLast()) {

                // Column 1 is FILE, a path to a file inside the lansator folder, and that folder's
                // name is the dirname used for lookup.
                File lansatorRawFile = new File(cur.getString(1));
                File lansatorDir = new File(lansatorRawFile.getParent());

                CacheEntry entry = UploadLog.loadLansatorInfo(lansatorDir.getName());

                if (entry != null) {
                    // file is set to the thumbnail path built from the key, the same path that
                    // label holds.
                    entry.file = new File(MediaUtils.getPublicFyusesPath() + File.separator + entry.key + File.separator + "thumb.jpg");
                    entries.add(entry);
                }

                cur.moveToNext();
            }


        } catch (SQLException e) {
            AppLog.logException(e);
        } finally {
            // The cursor is closed on every path past the null check, including the early return
            // for no rows.
            cur.close();
        }

        return entries;
    }
}
