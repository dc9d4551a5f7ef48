/*
 * Builds an advanced settings screen with a link to a testing page, a gyroscope toggle shown only
 * on devices that have one, and, in legacy mode, backup, restore and delete-backup entries that
 * work on two files in the documents directory. Backup and restore run as background progress
 * tasks. When tracing is enabled, each task has two phases that pass through a temporary file,
 * which cipherFiles encrypts or decrypts with AES. Both task types share the backupTask field and
 * the two File fields set in startPreferences, so startPreferences must run before any click
 * handler or task uses them. onDestroy cancels a running task and dismisses the last dialog shown.
 */
package app.settings;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreferenceCompat;

import app.config.AppConstants;
import app.config.FeatureFlags;
import app.feed2.AppLog;
import app.feed2.DiskUtils;
import app.util.AppUtils;
import app.model.Ping;
import app.net.ProgressCallbacks;
import app.task.ProgressTask;
import app.util.MediaUtils;
import app.util.PermissionManager;
import app.util.ViewUtils;
import app.util2.StringUtil;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.text.DateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AdvancedSettingsFragment extends PreferencesFragment {

    public static final String TAG = AdvancedSettingsFragment.class.getSimpleName();

    /**
     * Preference handles looked up in startPreferences; the click handlers and the tasks change
     * the visibility and summaries of restore and delete as backups appear or disappear.
     */
    public Preference restorePref;
    public Preference deleteBackupPref;
    public Preference backupPref;
    public Preference betaLinkPref;

    /**
     * Holds the most recently shown alert dialog, either a confirmation or the size error, so
     * onDestroy can dismiss it.
     */
    public Dialog progressDialog;

    /**
     * Sixteen-byte initialization vector for cipherFiles; AES/CFB8 needs an IV of exactly one
     * 16-byte AES block.
     */
    public final static byte[] iv = {0x3, 0xC, 0xB, 0xE, 0xF, 0x1, 0x2, 0x5, 0x6, 0x7, 0x8, 0x9, 0xD, 0x4, 0x0, 0xA};

    /**
     * Swaps the two halves of text and raises every char by 2. The first half is length/2 chars,
     * so with an odd length the middle char goes to the moved half: "abcde" splits into "ab" and
     * "cde", joins as "cdeab" and becomes "efgcd". The result has the same length as the input,
     * and an empty string gives an empty string.
     */
    public static String swapHalvesAndShift(String text) {
        int firstHalfLength = text.length() / 2;
        String[] parts = {text.substring(0, firstHalfLength), text.substring(firstHalfLength)};

        String result = "";
        text = parts[1] + parts[0];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            c += 2;
            result = StringUtil.newBuilder(result).append(c).toString();
        }
        return result;
    }

    /**
     * Returns the shared static array itself rather than a copy, so a caller that changes it
     * affects every later cipher.
     */
    public static byte[] getIv() {
        return iv;
    }

    /**
     * Created in onCreate, receives forwarded permission results and is closed in onDestroy.
     */
    public PermissionManager permissionHelper;
    /**
     * Holds whichever BackupTask or RestoreTask was started last; each task sets it back to null
     * when it finishes or is cancelled.
     */
    public AsyncTask backupTask;

    /**
     * The final backup file, and the plain intermediate file used only when tracing is enabled;
     * startPreferences sets both only in legacy mode.
     */
    public File backupFile;
    public File tempBackupFile;


    @Override
    public String getSettingsTitle() {
        return getResources().getString(R.string.m_SETTINGS_MANAGE_ADVANCED);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.advanced_preferences);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Keeps the inflated view in the inherited rootView field as well as returning it.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionHelper = new PermissionManager(this);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Guards against a result that arrives before onCreate has created the helper.
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void startPreferences() {
        // Start time for the duration logged at the end of this method.
        final long startTime = System.currentTimeMillis();

        betaLinkPref = findPreference("beta_link");

        // Opens the testing page in a viewing app; returning false leaves the click unconsumed, so
        // default preference handling still runs.
        betaLinkPref.setOnPreferenceClickListener(preference -> {
            final Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/apps/testing/com.example.app"));
            startActivity(googlePlayIntent, null);
            return false;
        });

        final SwitchPreferenceCompat useGyroForVisualization = (SwitchPreferenceCompat) findPreference("useGyroForVisualization");

        // Only devices with a gyroscope see the switch, and its stored value defaults to true when
        // it was never set.
        if (AppUtils.hasGyroscope(getContext())) {
            useGyroForVisualization.setChecked(
                    appPrefs.getSettings().prefs.getBoolean("UseGyroForVisualizationKey", true));

            // Saves the new state, copies it into the global FeatureFlags field and posts a Ping
            // so event bus subscribers pick it up; returning true lets the switch show the new
            // value.
            useGyroForVisualization.setOnPreferenceChangeListener((preference, newValue) -> {
                boolean state = Boolean.parseBoolean(newValue.toString());
                StringUtil.putBooleanPref(appPrefs.getSettings().prefs, "UseGyroForVisualizationKey", state);
                FeatureFlags.useGyroForVisualization = state;
                AppController.eventBus.post(new Ping());
                return true;
            });
        } else {
            useGyroForVisualization.setVisible(false);
        }

        PreferenceCategory backupCategory = (PreferenceCategory) findPreference("backup_restore");

        backupPref = findPreference("backup");
        restorePref = findPreference("restore");
        deleteBackupPref = findPreference("delete_backup");

        // Backup entries exist only in legacy mode; otherwise the category and each entry are
        // hidden.
        if (AppConstants.enableLegacyMode) {
            backupCategory.setVisible(true);
            backupCategory.setTitle(getString(R.string.m_BACKUP_TITLE) + " / " + getString(R.string.m_SETTINGS_RESTORE_BACKUP));
            tempBackupFile = new File(MediaUtils.getDocumentsDir() + "/backup_fyu_temp.se");
            backupFile = new File(MediaUtils.getDocumentsDir() + "/backup_fyu.se");

            // With no backup file there is nothing to restore or delete; otherwise both summaries
            // show the file's last-modified date in the short locale format.
            if (!backupFile.exists()) {
                deleteBackupPref.setVisible(false);
                restorePref.setVisible(false);
            } else {
                final String date =
                        DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(backupFile.lastModified()));
                deleteBackupPref.setSummary(getString(R.string.m_SETTINGS_DELETE_BACKUP_FROM, date));
                restorePref.setSummary(getString(R.string.m_SETTINGS_RESTORE_BACKUP_FROM, date));
            }

            deleteBackupPref.setOnPreferenceClickListener(preference -> {

                // The dialog opens only when requestPermission returns true, and the listener
                // returns false in both cases.
                if (permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true, false)) {
                    final AlertDialog.Builder builder =
                            new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.m_SETTINGS_DELETE_BACKUP);
                    builder.setMessage(R.string.m_DELETE_BACKUP_DIALOG_MSG);
                    builder.setCancelable(true);
                    builder.setNegativeButton(R.string.m_CANCEL, (dialog, which) -> dialog.dismiss());
                    // Deletes both the final and the temporary file, then hides the entries that
                    // need an existing backup.
                    builder.setPositiveButton(R.string.m_OK, ((dialog, which) -> {
                        backupFile.delete();
                        tempBackupFile.delete();
                        deleteBackupPref.setVisible(false);
                        restorePref.setVisible(false);
                    }));
                    progressDialog = builder.create();
                    progressDialog.show();
                }
                return false;
            });

            backupPref.setOnPreferenceClickListener(preference -> {
                if (permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true, false)) {
                    // Removes a temporary file left from an earlier run before the new backup is
                    // sized.
                    if (tempBackupFile.exists() == true) {
                        tempBackupFile.delete();
                    }

                    final long size = DiskUtils.getBackupSize(getContext());
                    final long available = MediaUtils.getAvailableStorage();

                    final AlertDialog.Builder builder =
                            new AlertDialog.Builder(getContext());

                    // A backup is offered only when its estimated size is strictly below the free
                    // space; an equal value takes the error branch.
                    if (size < available) {
                        builder.setTitle(R.string.m_BACKUP_TITLE);
                        String message = getString(R.string.m_BACKUP_MSG,
                                MediaUtils.formatFileSize(size),
                                MediaUtils.formatFileSize(available));
                        builder.setMessage(message);
                        builder.setCancelable(true);
                        builder.setNegativeButton(R.string.m_CANCEL, (dialog, which) -> dialog.dismiss());

                        builder.setPositiveButton(R.string.m_OK,
                                ((dialog, which) -> {
                                    // Any existing backup is deleted before the new task starts,
                                    // so restore and delete stay hidden until BackupTask reports
                                    // success.
                                    if (backupFile.exists() == true) {
                                        backupFile.delete();
                                        deleteBackupPref.setVisible(false);
                                        restorePref.setVisible(false);
                                    }

                                    backupTask = new BackupTask(getContext()).execute();
                                })
                        );

                    } else {
                        builder.setTitle(R.string.m_BACKUP_TITLE);
                        String message = getString(R.string.m_BACKUP_ERROR,
                                MediaUtils.formatFileSize(size),
                                MediaUtils.formatFileSize(available));
                        builder.setMessage(message);
                        builder.setCancelable(true);

                        // In the error case the only button is OK, placed in the negative slot,
                        // and it only closes the dialog.
                        builder.setNegativeButton(R.string.m_OK, (dialog, which) -> dialog.dismiss());
                    }

                    progressDialog = builder.create();
                    progressDialog.show();
                }
                return false;
            });

            restorePref.setOnPreferenceClickListener(preference -> {
                // Restore starts at once with no confirmation, after any leftover temporary file
                // is cleared.
                if (permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true, false)) {
                    if (tempBackupFile.exists() == true) {
                        tempBackupFile.delete();
                    }

                    backupTask = new RestoreTask(getContext()).execute();
                }
                return false;
            });
        } else {
            backupCategory.setVisible(false);
            backupPref.setVisible(false);
            restorePref.setVisible(false);
            deleteBackupPref.setVisible(false);
        }

        AppLog.logInfo(TAG, "Advanved Settings fragment startPreferences() took: "
                + (System.currentTimeMillis() - startTime));
    }

    /**
     * Writes the backup on a worker thread and shows progress through ProgressTask. With tracing
     * enabled it writes a plain backup to tempBackupFile, encrypts that into backupFile and
     * deletes the temporary file; otherwise it writes straight to backupFile.
     */
    public class BackupTask extends ProgressTask<Void, Integer, Boolean> {

        /**
         * Share of the bar given to the first phase: 30 when tracing adds the encryption phase,
         * 100 when creating the backup is the only phase.
         */
        public int progressWeight = AppConstants.enableTracing ? 30 : 100;
        public ProgressCallbacks.ProgressListener progressListener;
        /**
         * doInBackground sets this to false when the first phase ends, which moves later reports
         * onto the second part of the bar.
         */
        public boolean firstHalf = true;


        public BackupTask(Context context) {
            super(context);
            // The first phase fills progressWeight percent of the bar, the second phase the rest
            progressListener = (transferred, total) -> {
                // With weight 30, half of the first phase gives 50 * 30 / 100 = 15, and half of
                // the second gives 30 + 50 * 70 / 100 = 65. The division is done in double, so a
                // zero total does not throw.
                int percent = Double.valueOf((transferred * 100.0) / total).intValue();
                if (firstHalf == true) {
                    publishProgress((int)((percent * progressWeight) / 100.0));
                } else {
                    publishProgress(progressWeight + (int)((percent * (100 - progressWeight)) / 100.0));
                }
            };
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Keeps the screen on for the whole task; onCancelled and onPostExecute both clear it.
            ViewUtils.setKeepScreenOn(getActivity());
        }

        @Override
        public Boolean doInBackground(Void... params) {
            boolean success = true;
            File dst =
                    AppConstants.enableTracing ? tempBackupFile : backupFile;
            success = DiskUtils.createBackup(getContext(), dst, progressListener);
            // onPostExecute never sees the null returned after a cancel, because AsyncTask calls
            // onCancelled instead once a task is cancelled.
            if (AppConstants.enableTracing) {
                if (isCancelled() == true) {
                    tempBackupFile.delete();
                    return null;
                }
                firstHalf = false;
                // Encryption runs only if the plain backup was created, and the temporary file is
                // deleted whether or not encryption succeeds.
                if (success == true) {
                    success = cipherFiles(tempBackupFile, backupFile, false, progressListener);
                }
                tempBackupFile.delete();
            }
            return success;
        }

        @Override
        public void onCancelled() {
            // Hides restore and delete, because any earlier backup was deleted when the task
            // started and the new one did not finish.
            deleteBackupPref.setVisible(false);
            restorePref.setVisible(false);
            tempBackupFile.delete();
            super.onCancelled();
            backupTask = null;
            ViewUtils.clearKeepScreenOn(getActivity());
        }

        @Override
        public void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            if (status == false) {
                Toast.makeText(getContext(), R.string.m_SOMETHING_WENT_WRONG,
                        Toast.LENGTH_SHORT).show();
            } else {
                // The summaries show the new file's last-modified time.
                final String date = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(backupFile.lastModified()));
                deleteBackupPref.setVisible(true);
                deleteBackupPref.setSummary(AdvancedSettingsFragment.this.getString(R.string.m_SETTINGS_DELETE_BACKUP_FROM, date));
                restorePref.setVisible(true);
                restorePref.setSummary(AdvancedSettingsFragment.this.getString(R.string.m_SETTINGS_RESTORE_BACKUP_FROM, date));
            }
            backupTask = null;
            ViewUtils.clearKeepScreenOn(getActivity());
        }
    }

    // Encrypts src into dst, or decrypts it when unCipher is set
    private boolean cipherFiles(File src, File dst, boolean unCipher, ProgressCallbacks.ProgressListener listener) {
        // The key is the default-charset bytes of a transformed fixed string. AES accepts only 16,
        // 24 or 32 byte keys, and any other length makes init throw InvalidKeyException, which
        // leads to a false return.
        SecretKeySpec key = new SecretKeySpec(swapHalvesAndShift("PLACEHOLDER_KEY1").getBytes(), "AES");
        AlgorithmParameterSpec ivSpec = new IvParameterSpec(getIv());

        Cipher cipher;
        CipherOutputStream cipherOutputStream = null;
        CipherInputStream cipherInputStream = null;
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            // CFB8 without padding is a stream mode, so the output is as long as the input; that
            // is why src.length() is a valid progress total in both directions.
            cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            cipher.init(unCipher == true ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, key, ivSpec);
            // Encryption wraps the output stream and decryption wraps the input stream; either way
            // copyStream reads src, writes dst and reports progress to listener.
            if (unCipher == false) {
                fileInputStream = new FileInputStream(src);
                fileOutputStream = new FileOutputStream(dst);
                cipherOutputStream = new CipherOutputStream(fileOutputStream, cipher);
                AppUtils.copyStream(fileInputStream, cipherOutputStream, src.length(), listener);
            } else {
                fileInputStream = new FileInputStream(src);
                cipherInputStream = new CipherInputStream(fileInputStream, cipher);
                fileOutputStream = new FileOutputStream(dst);
                AppUtils.copyStream(cipherInputStream, fileOutputStream, src.length(), listener);
            }
        } catch (IOException | InvalidAlgorithmParameterException | InvalidKeyException | NoSuchPaddingException |
                NoSuchAlgorithmException e) {
            // Each of these checked failures is logged and reported as false; runtime exceptions
            // pass on to the calling task.
            AppLog.logException(e);
            return false;
        } finally {
            // The finally block closes the two file streams; a failed close is only logged and
            // does not change the result.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException iox) {
                    AppLog.logException(iox);
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException iox) {
                    AppLog.logException(iox);
                }
            }
        }
        return true;
    }

    /**
     * Restores from backupFile on a worker thread. With tracing enabled it first decrypts
     * backupFile into tempBackupFile and restores from that; otherwise it restores straight from
     * backupFile. In both cases it deletes any temporary file at the end.
     */
    public class RestoreTask extends ProgressTask<Void, Integer, Boolean> {

        /**
         * Weight 70 when decryption runs first. With 0, the single restore phase has firstHalf
         * false and fills the whole bar: 40 percent gives 0 + 40 * 100 / 100 = 40.
         */
        public int progressWeight = AppConstants.enableTracing ? 70 : 0;
        public ProgressCallbacks.ProgressListener progressListener;
        public boolean firstHalf = true;

        public RestoreTask(Context context) {
            super(context);
            // The first phase fills progressWeight percent of the bar, the second phase the rest
            progressListener = (transferred, total) -> {
                int percent = Double.valueOf((transferred * 100.0) / total).intValue();
                if (firstHalf == true) {
                    publishProgress((int)((percent * progressWeight) / 100.0));
                } else {
                    publishProgress(progressWeight + (int)((percent * (100 - progressWeight)) / 100.0));
                }
            };
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            ViewUtils.setKeepScreenOn(getActivity());
        }

        @Override
        public Boolean doInBackground(Void... params) {
            boolean success = true;
            if (AppConstants.enableTracing) {
                success = cipherFiles(backupFile, tempBackupFile, true, progressListener);
                // A cancel during decryption discards the decrypted copy and returns null, so the
                // restore never starts.
                if (isCancelled() == true) {
                    tempBackupFile.delete();
                    return null;
                }
            }
            File src =
                    AppConstants.enableTracing ? tempBackupFile : backupFile;
            // Set before restoring even without tracing, so restore progress always uses the part
            // of the bar after progressWeight.
            firstHalf = false;
            // The restore is skipped when decryption failed, and the task then reports false.
            if (success == true) {
                success = DiskUtils.restoreBackup(getContext(), src, progressListener);
            }
            if (tempBackupFile.exists() == true) {
                tempBackupFile.delete();
            }
            return success;
        }

        @Override
        public void onCancelled() {
            // Unlike BackupTask, cancelling here leaves the backup entries as they are.
            super.onCancelled();
            backupTask = null;
            ViewUtils.clearKeepScreenOn(getActivity());
        }

        @Override
        public void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            // Only a failure is reported; a successful restore shows no message.
            if (status == false) {
                Toast.makeText(getContext(), R.string.m_SOMETHING_WENT_WRONG,
                        Toast.LENGTH_SHORT).show();
            }
            backupTask = null;
            ViewUtils.clearKeepScreenOn(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        // Only a running task is cancelled, with interruption of its thread allowed; a pending or
        // finished task is left alone.
        if (backupTask != null && backupTask.getStatus() == AsyncTask.Status.RUNNING) {
            backupTask.cancel(true);
        }
        // Dismisses the last dialog shown and drops the reference to it.
        ViewUtils.dismissSafely(progressDialog);
        progressDialog = null;

        // Closes the permission helper created in onCreate.
        PermissionManager.closeQuietly(permissionHelper);

        super.onDestroy();
    }
}
