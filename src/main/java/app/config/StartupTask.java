/*
 * Runs launch-time setup from the splash screen. It reads the first line of appState.txt in the
 * logs directory and flags the last session as crashed if it says RESUMED, then backs up logs with
 * that flag and starts logcat capture. Next it records the cache directory, increments and saves
 * the stored retry count, and sets the gyro and accelerometer flags in FeatureFlags from the
 * device and settings. Without storage permission nothing runs; a missing context or cache
 * directory stops it only after the log steps.
 */
package app.config;

import android.content.Context;

import app.feed2.AppLog;
import app.feed2.LogUploader;
import app.util.MediaUtils;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.SplashScreen;

import app.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class StartupTask implements Runnable {
  public final SplashScreen activity;

  public StartupTask(SplashScreen activity) {
    this.activity = activity;
  }

  public void run() {
    // Nothing is read or written without the storage permission.
    if (!AppUtils.hasStoragePermission(activity.getApplicationContext())) {
      return;
    }
    String path = MediaUtils.getLogsDir() + "/appState.txt";
    // Stays empty when the file is missing, unreadable or has no first line, and an empty value
    // never matches RESUMED.
    String lastState = "";
    if (new File(path).exists()) {
      try {
        File file = new File(path);
        InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), "UTF8");
        BufferedReader br = new BufferedReader(inputStreamReader);
        String line = br.readLine();
        if (line != null) {
          lastState = line;
        }
        AppLog.logDebug("appState", "Last recorded state " + lastState);
        br.close();
      } catch (Exception ex) {
        AppLog.logException(ex);
      }
    }
    // Only an exact RESUMED sets the crash flag; any other state leaves it as it was.
    if (lastState.equals("RESUMED")) {
      AppController.lastSessionCrashed = true;
    }
    LogUploader.backupLogs(AppController.lastSessionCrashed);
    LogUploader.startLogcat();
    Context context = activity.getApplicationContext();
    if (context == null) {
      return;
    }
    File cacheDir = context.getCacheDir();
    if (cacheDir == null) {
      return;
    }
    MediaUtils.cacheDir = cacheDir.toString();
    // Example: a stored count of 3 becomes 4 and is saved back, so each launch that gets this far
    // adds one.
    AppController.instance.retryCount = AppController.instance.getStoredRetryCount() + 1;
    AppController.instance.saveRetryCount(AppController.instance.retryCount);
    // Both the gyroscope and the preference must be present and true. The preference defaults to true when it was never
    // set.
    FeatureFlags.useGyroForVisualization = AppUtils.hasGyroscope(activity) && activity.controller.getSettings().prefs.getBoolean("UseGyroForVisualizationKey", true);
    FeatureFlags.useAccelerometer = activity.controller.shouldUseAccelerometer();
    AppController.instance.getGalleryManager();
  }
}
