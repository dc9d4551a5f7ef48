/*
 * Keeps the device log for each session and sends it to a log server. startLogcat clears logcat
 * and starts a background logcat process that writes to the session log file. backupLogs renames
 * that file, zips it, encodes the zip with ByteCodec into a timestamped archive and, when the
 * network is up, uploads up to five archive files from the logs folder. Each upload carries a
 * DeleteOnSuccessCallback, so an archive is removed only after the server confirms it and
 * otherwise stays for a later call.
 */
package app.feed2;

import android.os.AsyncTask;

import app.api.ApiCrypto;
import app.config.AppConstants;
import app.task.PutFileTask;
import app.util.MediaUtils;
import app.util2.StringUtil;

import com.beltevik.lansator.AppController;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogUploader {
    static {
        Executors.newSingleThreadExecutor();
    }

    /**
     * logcat process started by the last startLogcat call
     */
    private static Process logcatProcess;

    /**
     * All work, uploads included, happens only when a session log exists, and otherwise just a
     * debug message is written. The crash argument only adds the crash_ prefix to the new archive
     * name.
     */
    public static void backupLogs(boolean crash) {
        File sessionLog = new File(MediaUtils.getLogsDir() + File.separator + AppConstants.sessionLogFile);

        if (sessionLog.exists()) {
            String oldSession = MediaUtils.getLogsDir() + File.separator + AppConstants.oldSessionFile;

            // The session log is moved to the old-session name, and that renamed file is what gets
            // zipped.
            sessionLog.renameTo(new File(oldSession));

            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            AppLog.logDebug("IOHelper", "Timestamp is: " + timestamp);
            // The name is an optional crash_ prefix, the yyyyMMdd_HHmmss timestamp, an underscore
            // and logArchiveExtension, so a second backup in the same second overwrites the first.
            String filename = MediaUtils.getLogsDir() + File.separator + (crash ? "crash_" : "") + timestamp + "_" + AppConstants.logArchiveExtension;
            String[] files = {
                    oldSession
            };
            int files_len = files.length;
            String archiveName = MediaUtils.getLogsDir() + File.separator + AppConstants.sessionZipFile;
            BufferedInputStream origin = null;

            // The zip goes to the fixed sessionZipFile name, replacing the previous one. Any
            // failure is logged, and the encoding step below still reads whatever file is at that
            // path.
            try (FileOutputStream dest = new FileOutputStream(archiveName);
                 ZipOutputStream out = new ZipOutputStream(
                        new BufferedOutputStream(
                                dest))) {
                byte data[] = new byte[2048];

                for (int i = 0; i < files_len; i++) {
                    AppLog.logVerbose("Compress", "Adding: " + files[i]);
                    FileInputStream fi = new FileInputStream(files[i]);
                    origin = new BufferedInputStream(fi, 2048);
                    // The entry name is the part after the last slash, so the zip stores no
                    // folders.
                    ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, 2048)) != -1) {
                        out.write(data, 0, count);
                    }

                    origin.close();
                }

                out.close();
            } catch (Exception e) {
                AppLog.logException(e);
            } finally {
                if (origin != null) {
                    try {
                        origin.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            byte[] data = ByteCodec.readBytes(MediaUtils.getLogsDir() + File.separator + AppConstants.sessionZipFile);

            try {
                data = ByteCodec.encode(data);

                // Archive layout: ByteCodec.header, then ByteCodec.nonce, then the encoded zip
                // bytes, with the buffer sized to fit exactly those three.
                byte[] d = new byte[data.length + ByteCodec.header.length + ByteCodec.nonce.length];
                ByteBuffer b = ByteBuffer.wrap(d);

                b.put(ByteCodec.header, 0, ByteCodec.header.length);
                b.put(ByteCodec.nonce, 0, ByteCodec.nonce.length);
                b.put(data, 0, data.length);

                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(filename)))) {
                    bos.write(d);
                    bos.flush();
                    bos.close();
                } catch (FileNotFoundException e) {
                    AppLog.logException(e);
                } catch (IOException e) {
                    AppLog.logException(e);
                }
            } catch (Exception e1) {
                AppLog.logException(e1);
            }

            // Uploads run only with a network connection, and archives left by earlier calls are
            // picked up too, since the whole logs folder is scanned.
            if (AppController.instance.isNetworkConnected()) {
                String logdir = MediaUtils.getLogsDir();
                File path = new File(logdir);
                String[] list = path.list();

                if (list != null) {
                    int count = 0;

                    for (String file : list) {
                        // count rises only when an upload is started, so at most five go out per
                        // call, and empty or non-archive files do not use up the limit.
                        if (count >= 5) {
                            break;
                        }

                        String[] res = file.split("\\.");

                        if (res.length >= 2) {
                            String ext = StringUtil.newBuilder(".").append(res[res.length - 1]).toString();
                            // From here the crash flag comes from the part of the file name before
                            // the last dot, not from the caller's argument.
                            crash = res[res.length - 2].contains("crash");

                            // The last dot-separated part, with a dot put back in front, must
                            // equal logArchiveExtension, and names without a dot were skipped
                            // above.
                            if (ext.equals(AppConstants.logArchiveExtension.toString())) {
                                file = StringUtil.appendTwo(new StringBuilder().append(logdir),File.separator,file);
                                File sessionFile = new File(file);

                                if (sessionFile.exists() && sessionFile.length() > 0) {
                                    String token = AppController.getAccessToken();
                                    String key = ApiCrypto.buildSignedQuery(null);
                                    String id = "4.7.4";
                                    String uid = AppController.instance.getAppDeviceId();

                                    String url = StringUtil.newBuilder("https://logs.example/api/1.4/logs/?access_token=").append(token).append("&key=").append(key).append("&id=").append(id).append("&os=android").append("&uid=").append(uid).toString();

                                    if (crash) {
                                        url = StringUtil.concatStrings(url, "&crash=1");
                                    }

                                    url = StringUtil.concatStrings(url, "&platform=universal");

                                    DeleteOnSuccessCallback cb = new DeleteOnSuccessCallback(file);
                                    count++;

                                    try {
                                        // Uploads run on the shared AsyncTask pool, this method
                                        // does not wait for them, and a refused task is only
                                        // logged.
                                        new PutFileTask(sessionFile.getAbsolutePath(), url, cb).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } catch (RejectedExecutionException | IllegalStateException e) {
                                        AppLog.logException(e);
                                    }
                                } else {
                                    AppLog.logDebug("LogUploader", "uploadDbFiles: sessionFile does not exist!");
                                }
                            }
                        }
                    }
                }
            }
        } else {
            AppLog.logDebug("LogUploader", "Previous session log file does not exist.");
        }
    }

    /**
     * Restarts capture: a logcat process left by an earlier call is destroyed, the buffer is
     * cleared and a new process is started on a freshly emptied session file.
     */
    public static void startLogcat() {
        try {
            File sessionLog = new File(MediaUtils.getLogsDir() + File.separator + AppConstants.sessionLogFile);

            // createNewFile returns false when the file exists, so an old session log is deleted
            // and recreated empty.
            if (!sessionLog.createNewFile()) {
                sessionLog.delete();
                sessionLog.createNewFile();
            }

            if (logcatProcess != null) {
                logcatProcess.destroy();
                logcatProcess = null;
            }
            String[] commandClr = new String[]{"logcat", "-c"};
            // Waiting for logcat -c means the buffer is empty before the new capture starts, so
            // old entries are not copied into the new file.
            Runtime.getRuntime().exec(commandClr).waitFor();

            // The filter spec gives verbose output for the app tag and errors only for every other
            // tag. exec does not wait, so logcat keeps writing after this returns, until the next
            // start stops it.
            String[] command = new String[]{"logcat", "-f", sessionLog.getAbsolutePath(), "com.beltevik.lansator" + ":V", "*:E"};
            logcatProcess = Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            AppLog.logException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is set again because the thrown InterruptedException cleared it.
            Thread.currentThread().interrupt();
            AppLog.logException(e);
        }
    }
}
