package com.beltevik.lansator.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.feed2.AppLog;
import app.feed2.UploadNotifier;
import app.model2.FileRecord;
import app.share.ShareListener;

import com.beltevik.lansator.AppController;
import com.beltevik.sdk.share.LansatorShare;
import com.beltevik.sdk.share.LansatorShareImpl;
import com.beltevik.sdk.share.exception.NoNetworkConnectionException;


import java.io.File;

/**
 * Handles the two actions of an upload retry notification. A "retry" extra rebuilds a share from
 * the serialized FileRecord and uploads it again. A "retry-dismissed" extra deletes the record's
 * path when it is marked as a directory. With no network, the retry notification is shown again.
 */
public class UploadNotificationReceiver extends BroadcastReceiver {

  private static final String TAG = "UploadNotificationReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null) {

      FileRecord fileRecord = null;

      try {
        if (intent.hasExtra("retry")) {
          fileRecord = (FileRecord) intent.getSerializableExtra("retry");
          //Retry upload

          LansatorShare lansatorShare =
              new LansatorShareImpl()
                  .setListener(new ShareListener(fileRecord))
                  .setLabel(fileRecord.label)
                  .setUri(Uri.fromFile(new File(fileRecord.absolutePath)));

          // App config is loaded before upload so the share runs with current settings.
          app.auth2.AppConfig.getInstance().load();
          // Records not marked shared are uploaded as private.
          if (!fileRecord.shared) {
            lansatorShare.makePrivate();
          }
          // A stored checksum is passed as the share address.
          if (fileRecord.checksum != null) {
            lansatorShare.withAddress(fileRecord.checksum);
          }
          lansatorShare.upload();
        } else if (intent.hasExtra("retry-dismissed")) {
          fileRecord = (FileRecord) intent.getSerializableExtra("retry-dismissed");
          String path = fileRecord.absolutePath;
          if (!TextUtils.isEmpty(path)) {
            if (fileRecord.directory) {
              File f = new File(path);
              f.delete();
            }
          }
        }
      } catch (NoNetworkConnectionException exception) {
        // fileRecord stays null if reading the extra failed, in which case no retry notification
        // can be built.
        if (fileRecord != null) {
          //show the notification again and inform there is no network.
          UploadNotifier.showRetryNotification(fileRecord.name, fileRecord, true /*No network*/);
        }
      } catch (Exception e) {
        AppLog.logError(TAG, new StringBuilder("failed to retry the upload: ").append(e.toString()).toString());
      }
    }
  }
}
