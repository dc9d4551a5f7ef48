/*
 * Writes one line to the current session log, runs LogUploader.backupLogs(true) and then checks
 * two things in the logs directory: the old-session file exists, and no file with the archive
 * extension is left. The uploads run in the background, so the test polls until the archives are
 * gone. The server must be started and a token set before the call.
 */
package app.feed2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.config.AppConstants;
import app.util.MediaUtils;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.TestApp;
import com.beltevik.lansator.TestServer;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 32 against the stand-in server: the last session's log is archived, encoded and uploaded; the sent archive is removed. */
@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {

    @Test
    public void previousSessionIsArchivedAndUploaded() throws Exception {
        TestServer.start();
        AppController.userProfile.token = "log-test";
        File logs = new File(MediaUtils.getLogsDir());
        logs.mkdirs();
        try (FileWriter w = new FileWriter(new File(logs, AppConstants.sessionLogFile))) {
            w.write("session line\n");
        }

        LogUploader.backupLogs(true);

        assertTrue(new File(logs, AppConstants.oldSessionFile).exists());
        TestApp.waitFor(() -> archives(logs).length == 0);
        assertEquals(0, archives(logs).length);
    }

    private static File[] archives(File logs) {
        // listFiles returns null when the directory is missing or can't be read; an empty array
        // keeps .length usable in the polling lambda.
        File[] files = logs.listFiles((dir, name) -> name.endsWith(AppConstants.logArchiveExtension));
        return files == null ? new File[0] : files;
    }
}
