/*
 * Migration state lives in the KEY_MIGRATION preferences. A successful run sets
 * KEY_MIGRATION_SUCCESSFUL and makes every later run return early. A failed run raises
 * KEY_MIGRATION_TRIES, and once that count reaches 3 no further attempt is made. doInBackground
 * returns null when it skips the work, and onPostExecute then shows nothing. A true or false
 * result both show the completion notification and post an Idle event.
 */
package app.feed2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.config.AppConstants;
import app.lansator.core.BundleLoader;
import app.model.Idle;
import app.util.MediaUtils;

import app.util.AppUtils;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.sdk.common.LansatorSDK;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * Moves lansator bundles and folders from the old fyuses folder to the public one, showing progress
 * as a notification.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class MigrationTask extends AsyncTask<Void, Integer, Boolean> {

    public SharedPreferences prefs;

    public NotificationManagerCompat notifier;

    public File migratedMarker = new File(MediaUtils.fyusesDir, ".migrated");

    public int notificationId;

    /**
     * Creating the channel here, on Android O and later, means it exists before any notification
     * is posted with the migration channel id.
     */
    public MigrationTask() {
        Context ctx = LansatorSDK.getContext();
        notifier = NotificationManagerCompat.from(ctx);
        prefs = LansatorSDK.getContext().getSharedPreferences("KEY_MIGRATION", Context.MODE_PRIVATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel migrationChannel = new NotificationChannel("migration",
                    LansatorSDK.getContext().getString(R.string.m_MIGRATION),
                    NotificationManager.IMPORTANCE_LOW);

            migrationChannel.setDescription(LansatorSDK.getContext().getString(R.string.m_MIGRATION_info));

            LansatorSDK.getContext().getSystemService(NotificationManager.class).createNotificationChannel(migrationChannel);
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // onPreExecute runs before doInBackground, so the random id is set before the first
        // progress update. Progress and completion share this id, so the completion notification
        // replaces the progress one.
        notificationId = new Random().nextInt();
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        File oldDir = MediaUtils.fyusesDir;
        File newDir = MediaUtils.publicFyusesDir;
        Boolean result = null;

        // Avoid unnecessary file checks
        if (oldDir.exists() && oldDir.list() != null && !migratedMarker.exists()) {
            boolean migrated = false;

            if (!prefs.getBoolean("KEY_MIGRATION_SUCCESSFUL", false)) {
                int tries = prefs.getInt("KEY_MIGRATION_TRIES", 0);

                // Worked case: three failed runs move tries through 1, 2 and 3, and the fourth run
                // skips straight to returning null.
                if (tries != 3) {
                    try {
                        boolean status = true;
                        // Only bundle files and folders holding lansator_raw.mp4 are moved, and
                        // everything else stays in the old folder.
                        File[] files = oldDir.listFiles(file -> BundleLoader.isBundle(file) || isLansatorDir(file));

                        // With nothing to move, the migration counts as done, but result is still
                        // null, so no notification is shown.
                        if (files == null || files.length <= 0) {
                            prefs.edit().putBoolean("KEY_MIGRATION_SUCCESSFUL", true).apply();
                            return result;
                        }

                        boolean success;
                        int migratedCount = 0;

                        for (File file : files) {
                            // The count rises before any skip, so progress counts entries visited,
                            // and a skipped folder publishes no update of its own.
                            migratedCount++;

                            if (isCancelled()) {
                                // Returning on cancel leaves already moved entries in place and
                                // records nothing in the preferences.
                                return false;
                            }

                            if (isLansatorDir(file)) {
                                if (!AppUtils.verifyLansatorDir(file)) {
                                    // A folder that fails verifyLansatorDir stays where it is and
                                    // marks the whole run failed, which raises the tries count.
                                    status = false;
                                    continue;
                                }

                                // delete everything but the lansator file
                                file.listFiles(MigrationTask::deleteUnlessKept);
                            }

                            File dest = new File(newDir, file.getName());

                            // renameTo can fail, for example across file systems, and in that case
                            // the entry is copied and the source removed.
                            success = file.renameTo(dest);

                            if (!success) {
                                try {
                                    MediaUtils.copyFiles(file, dest);
                                    MediaUtils.deleteRecursively(file);
                                    success = true;
                                } catch (IOException e) {
                                    AppLog.logFailure("IOHelper", "Failed to copy");
                                    success = false;
                                }
                            }

                            if (!success) {
                                status = false;
                            }

                            // Sends the total first and the visited count second, which
                            // onProgressUpdate passes to setProgress as max and progress.
                            publishProgress(files.length, migratedCount);
                        }

                        migrated = status;
                    } catch (Exception e) {
                        // Any unexpected exception leaves migrated false, so the run counts as a
                        // failed try.
                        AppLog.logFailure("Migration", "Migration failed");
                    }

                    SharedPreferences.Editor editor = prefs.edit();

                    if (migrated) {
                        editor.putBoolean("KEY_MIGRATION_SUCCESSFUL", true).apply();
                    } else {
                        editor.putInt("KEY_MIGRATION_TRIES", tries + 1).apply();
                    }

                    result = migrated;
                }
            }
        }

        return result;
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(LansatorSDK.getContext(), "migration")
                .setSmallIcon(R.drawable.ico_cogs)
                .setContentText(LansatorSDK.getContext().getString(R.string.m_MIGRATION_progress))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setProgress(values[0], values[1], false);

        // Reusing notificationId updates one notification in place rather than stacking new ones.
        notifier.notify(notificationId, builder.build());
    }

    @Override
    public void onPostExecute(Boolean status) {
        super.onPostExecute(status);

        if (status != null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(LansatorSDK.getContext(), "migration")
                    .setSmallIcon(R.drawable.ico_cogs)
                    .setContentText(LansatorSDK.getContext().getString(R.string.m_MIGRATION_completed))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            notifier.notify(notificationId, builder.build());
            AppController.eventBus.post(new Idle());
        }
    }

    @Override
    public void onCancelled(Boolean status) {
        super.onCancelled(status);
        // AsyncTask calls onCancelled instead of onPostExecute after a cancel, so the ongoing
        // progress notification is removed here.
        notifier.cancel(notificationId);
    }

    /**
     * Used as a listFiles filter for its side effect: it deletes every entry not named
     * AppConstants.lansatorFile and always returns false, so nothing is collected. File.delete leaves
     * non-empty subfolders in place.
     */
    public static boolean deleteUnlessKept(File file) {
        if (!file.getName().equals(AppConstants.lansatorFile)) {
            file.delete();
        }

        return false;
    }

    /**
     * True if the file is an existing directory that holds the raw lansator video
     *
     * @param file The directory
     */
    public final boolean isLansatorDir(File file) {
        return file.exists() && file.isDirectory() && new File(file, "lansator_raw.mp4").exists();
    }
}
