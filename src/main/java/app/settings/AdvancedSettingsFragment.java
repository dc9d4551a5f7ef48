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

import androidx.appcompat.app.AlertController;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreferenceCompat;

import app.config.AppConstants;
import app.config.FeatureFlags;
import app.feed2.AppLog;
import app.feed2.DiskUtils;
import app.model.Ping;
import app.net.ProgressCallbacks;
import app.task.ProgressTask;
import app.util.MediaUtils;
import app.util.PermissionManager;
import app.util.ViewUtils;
import app.util2.StringUtil;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;

import f.b.k.k_2;
import f.w.w;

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

    public static final String TAG6 = AdvancedSettingsFragment.class.getSimpleName();

    public Preference restorePref;
    public Preference deleteBackupPref;
    public Preference backupPref;
    public Preference betaLinkPref;

    public Dialog progressDialog;

    public final static byte[] iv = {0x3, 0xC, 0xB, 0xE, 0xF, 0x1, 0x2, 0x5, 0x6, 0x7, 0x8, 0x9, 0xD, 0x4, 0x0, 0xA};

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

    public static byte[] getIv() {
        return iv;
    }

    public PermissionManager permissionHelper;
    public AsyncTask backupTask;

    public File backupFile;
    public File tempBackupFile;


    @Override
    public String getSettingsTitle() {
        return D().getString(R.string.m_SETTINGS_MANAGE_ADVANCED);
    }

    @Override
    public void a(Bundle arg0, String arg1) {
        d(R.xml.advanced_preferences);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        rootView = super.a(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        permissionHelper = new PermissionManager(this);
    }

    @Override
    public void a(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void startPreferences2() {
        final long startTime = System.currentTimeMillis();

        betaLinkPref = a((CharSequence) "beta_link");

        betaLinkPref.a(preference -> {
            final Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/apps/testing/com.example.app"));
            a(googlePlayIntent, null);
            return false;
        });

        final SwitchPreferenceCompat useGyroForVisualization = (SwitchPreferenceCompat) a((CharSequence) "useGyroForVisualization");

        if (w.d(p())) {
            useGyroForVisualization.h(
                    AppPreferences.getInstance().preferences.getBoolean("UseGyroForVisualizationKey", true));

            useGyroForVisualization.a((preference, newValue) -> {
                boolean state = Boolean.parseBoolean(newValue.toString());
                StringUtil.putBooleanPref(AppPreferences.getInstance().preferences, "UseGyroForVisualizationKey", state);
                FeatureFlags.useGyroForVisualization = state;
                AppController.eventBus.post(new Ping());
                return true;
            });
        } else {
            useGyroForVisualization.g(false);
        }

        PreferenceCategory backupCategory = (PreferenceCategory) a((CharSequence) "backup_restore");

        backupPref = a((CharSequence) "backup");
        restorePref = a((CharSequence) "restore");
        deleteBackupPref = a((CharSequence) "delete_backup");

        if (AppConstants.enableLegacyMode) {
            backupCategory.g(true);
            backupCategory.b(a(R.string.m_BACKUP_TITLE) + " / " + a(R.string.m_SETTINGS_RESTORE_BACKUP));
            tempBackupFile = new File(MediaUtils.getDocumentsDir() + "/backup_fyu_temp.se");
            backupFile = new File(MediaUtils.getDocumentsDir() + "/backup_fyu.se");

            if (!backupFile.exists()) {
                deleteBackupPref.g(false);
                restorePref.g(false);
            } else {
                final String date =
                        DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(backupFile.lastModified()));
                deleteBackupPref.a(a(R.string.m_SETTINGS_DELETE_BACKUP_FROM, date));
                restorePref.a(a(R.string.m_SETTINGS_RESTORE_BACKUP_FROM, date));
            }

            deleteBackupPref.a(preference -> {

                if (permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true, false)) {
                    final k_2.a builder =
                            new k_2.a(p());
                    builder.a(R.string.m_SETTINGS_DELETE_BACKUP);
                    AlertController.b_2 params = builder.a;
                    params.h = params.a.getText(R.string.m_DELETE_BACKUP_DIALOG_MSG);
                    builder.a.r = true;
                    builder.a(R.string.m_CANCEL, (dialog, which) -> dialog.dismiss());
                    builder.b(R.string.m_OK, ((dialog, which) -> {
                        backupFile.delete();
                        tempBackupFile.delete();
                        deleteBackupPref.g(false);
                        restorePref.g(false);
                    }));
                    progressDialog = builder.a();
                    progressDialog.show();
                }
                return false;
            });

            backupPref.a(preference -> {
                if (permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true, false)) {
                    if (tempBackupFile.exists() == true) {
                        tempBackupFile.delete();
                    }

                    final long size = DiskUtils.getBackupSize(p());
                    final long available = MediaUtils.getAvailableStorage();

                    final k_2.a builder =
                            new k_2.a(p());

                    if (size < available) {
                        builder.a(R.string.m_BACKUP_TITLE);
                        String message = a(R.string.m_BACKUP_MSG,
                                MediaUtils.formatFileSize(size),
                                MediaUtils.formatFileSize(available));
                        AlertController.b_2 params = builder.a;
                        params.h = message;
                        params.r = true;
                        builder.a(R.string.m_CANCEL, (dialog, which) -> dialog.dismiss());

                        builder.b(R.string.m_OK,
                                ((dialog, which) -> {
                                    if (backupFile.exists() == true) {
                                        backupFile.delete();
                                        deleteBackupPref.g(false);
                                        restorePref.g(false);
                                    }

                                    backupTask = new BackupTask(p()).execute();
                                })
                        );

                    } else {
                        builder.a(R.string.m_BACKUP_TITLE);
                        String message = a(R.string.m_BACKUP_ERROR,
                                MediaUtils.formatFileSize(size),
                                MediaUtils.formatFileSize(available));
                        AlertController.b_2 params = builder.a;
                        params.h = message;
                        params.r = true;

                        builder.a(R.string.m_OK, (dialog, which) -> dialog.dismiss());
                    }

                    progressDialog = builder.a();
                    progressDialog.show();
                }
                return false;
            });

            restorePref.a(preference -> {
                if (permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true, false)) {
                    if (tempBackupFile.exists() == true) {
                        tempBackupFile.delete();
                    }

                    backupTask = new RestoreTask(p()).execute();
                }
                return false;
            });
        } else {
            backupCategory.g(false);
            backupPref.g(false);
            restorePref.g(false);
            deleteBackupPref.g(false);
        }

        AppLog.logInfo(TAG6, "Advanved Settings fragment startPreferences() took: "
                + (System.currentTimeMillis() - startTime));
    }

    public class BackupTask extends ProgressTask {

        public int progressWeight = AppConstants.enableTracing ? 30 : 100;
        public ProgressCallbacks.ProgressListener progressListener;
        public boolean firstHalf = true;


        public BackupTask(Context context) {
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
            ViewUtils.setKeepScreenOn(i());
        }

        @Override
        public Boolean doInBackground(Void... params) {
            boolean success = true;
            File dst =
                    AppConstants.enableTracing ? tempBackupFile : backupFile;
            success = DiskUtils.createBackup(p(), dst, progressListener);
            if (AppConstants.enableTracing) {
                if (isCancelled() == true) {
                    tempBackupFile.delete();
                    return null;
                }
                firstHalf = false;
                if (success == true) {
                    success = cipherFiles(tempBackupFile, backupFile, false, progressListener);
                }
                tempBackupFile.delete();
            }
            return success;
        }

        @Override
        public void onCancelled() {
            deleteBackupPref.g(false);
            restorePref.g(false);
            tempBackupFile.delete();
            super.onCancelled();
            backupTask = null;
            ViewUtils.clearKeepScreenOn(i());
        }

        @Override
        public void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            if (status == false) {
                Toast.makeText(p(), R.string.m_SOMETHING_WENT_WRONG,
                        Toast.LENGTH_SHORT).show();
            } else {
                final String date = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(backupFile.lastModified()));
                deleteBackupPref.g(true);
                deleteBackupPref.a(AdvancedSettingsFragment.this.a(R.string.m_SETTINGS_DELETE_BACKUP_FROM, date));
                restorePref.g(true);
                restorePref.a(AdvancedSettingsFragment.this.a(R.string.m_SETTINGS_RESTORE_BACKUP_FROM, date));
            }
            backupTask = null;
            ViewUtils.clearKeepScreenOn(i());
        }
    }

    // Encrypts src into dst, or decrypts it when unCipher is set
    private boolean cipherFiles(File src, File dst, boolean unCipher, ProgressCallbacks.ProgressListener listener) {
        SecretKeySpec key = new SecretKeySpec(swapHalvesAndShift("PLACEHOLDER_KEY1").getBytes(), "AES");
        AlgorithmParameterSpec ivSpec = new IvParameterSpec(getIv());

        Cipher cipher;
        CipherOutputStream cipherOutputStream = null;
        CipherInputStream cipherInputStream = null;
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            cipher.init(unCipher == true ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, key, ivSpec);
            if (unCipher == false) {
                fileInputStream = new FileInputStream(src);
                fileOutputStream = new FileOutputStream(dst);
                cipherOutputStream = new CipherOutputStream(fileOutputStream, cipher);
                w.a(fileInputStream, cipherOutputStream, src.length(), listener);
            } else {
                fileInputStream = new FileInputStream(src);
                cipherInputStream = new CipherInputStream(fileInputStream, cipher);
                fileOutputStream = new FileOutputStream(dst);
                w.a(cipherInputStream, fileOutputStream, src.length(), listener);
            }
        } catch (IOException | InvalidAlgorithmParameterException | InvalidKeyException | NoSuchPaddingException |
                NoSuchAlgorithmException e) {
            AppLog.logException(e);
            return false;
        } finally {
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

    public class RestoreTask extends ProgressTask {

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
            ViewUtils.setKeepScreenOn(i());
        }

        @Override
        public Boolean doInBackground(Void... params) {
            boolean success = true;
            if (AppConstants.enableTracing) {
                success = cipherFiles(backupFile, tempBackupFile, true, progressListener);
                if (isCancelled() == true) {
                    tempBackupFile.delete();
                    return null;
                }
            }
            File src =
                    AppConstants.enableTracing ? tempBackupFile : backupFile;
            firstHalf = false;
            if (success == true) {
                success = DiskUtils.restoreBackup(p(), src, progressListener);
            }
            if (tempBackupFile.exists() == true) {
                tempBackupFile.delete();
            }
            return success;
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            backupTask = null;
            ViewUtils.clearKeepScreenOn(i());
        }

        @Override
        public void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            if (status == false) {
                Toast.makeText(p(), R.string.m_SOMETHING_WENT_WRONG,
                        Toast.LENGTH_SHORT).show();
            }
            backupTask = null;
            ViewUtils.clearKeepScreenOn(i());
        }
    }

    @Override
    public void a0() {
        if (backupTask != null && backupTask.getStatus() == AsyncTask.Status.RUNNING) {
            backupTask.cancel(true);
        }
        ViewUtils.dismissSafely(progressDialog);
        progressDialog = null;

        PermissionManager.closeQuietly(permissionHelper);

        super.a0();
    }
}
