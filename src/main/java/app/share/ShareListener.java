/*
 * Tracks one file upload through the share SDK's callbacks and mirrors it in the app. While the
 * upload runs, it posts progress events and updates the notification. On success it posts a sticky
 * export request, logs the upload, turns the notification into a finished one and fetches the
 * item's details. On failure it posts an error event and shows a retry notification. The upload's
 * name keys both the event payloads and the UploadNotifier notification map.
 */
package app.share;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import app.api.LansatorApi;
import app.feed2.AppLog;
import app.feed2.UploadLog;
import app.feed2.UploadNotifier;
import app.model.CarrierRef;
import app.model.ErrorReport;
import app.model.ExportRequest;
import app.model.Report;
import app.model2.FileRecord;
import app.model2.LansatorRecord;
import app.ui.items.ShareServiceItem;

import com.android.volley.VolleyError;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.sdk.share.exception.LansatorShareException;

import androidx.core.app.NotificationCompat;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.share.ShareCallback;

public class ShareListener implements ShareCallback {

    public FileRecord request;
    /**
     * Set by both terminal callbacks. Once true, onProgress posts nothing further, although a very
     * first call could still show the notification.
     */
    public boolean finished = false;
    /**
     * -1 means no progress call has arrived yet.
     */
    public int lastProgress = -1;

    public ShareListener(FileRecord request) {
        this.request = request;
    }

    @Override
    public void onStart(String id) {
    }

    @Override
    public void onProgress(int progress) {
        // Calls with 5, 5 and 12: the first only shows the notification and sets 0, the second
        // posts and draws 5, and the third posts and draws 12. A repeated value is skipped.
        if (lastProgress == -1) {
            UploadNotifier.showUploadNotification(request.name, request.label);
            lastProgress = 0;
        } else if (progress != lastProgress && !finished) {
            AppController.eventBus.post(new Report(request.name, request.label, progress));
            lastProgress = progress;
            String pushId = request.name;
            // Only uploads with a registered notification get a bar update, and the manager is
            // ensured before it is used.
            if (UploadNotifier.notifications.containsKey(pushId)) {
                UploadNotifier.ensureNotificationManager();
                UploadNotifier.UploadNotification entry = UploadNotifier.notifications.get(pushId);
                if (entry != null) {
                    entry.builder.setProgress(100, progress, false);
                    UploadNotifier.notificationManager.notify(entry.notificationId, entry.builder.build());
                }
            }
        }
    }

    @Override
    public void onPreview(String id, Bitmap bitmap) {

    }

    @Override
    public void onSuccess(String lansatorId, String webUrl) {
        finished = true;
        FileRecord model = request;
        // Only directory records with a path have that path deleted after a successful upload.
        if (model.directory && model.absolutePath != null) {
            new File(model.absolutePath).delete();
        }
        ShareServiceItem storage = model.storage;
        if (storage != null) {
            // Posted sticky, so a subscriber that registers later still receives the export
            // request.
            AppController.eventBus.postSticky(new ExportRequest(storage, lansatorId, model.label, webUrl));
        }
        UploadLog.recordUpload(model.name, lansatorId);
        String content = "https://viewer.example/v/";
        // The viewer link is the fixed base URL followed by the returned id.
        String url = content + lansatorId;
        String pushId = model.name;
        if (UploadNotifier.notifications.containsKey(pushId)) {
            UploadNotifier.ensureNotificationManager();
            UploadNotifier.UploadNotification entry = UploadNotifier.notifications.get(pushId);
            if (entry != null) {
                // The request code below is the current time cut to an int, so each success gets
                // its own PendingIntent.
                Context context = AppController.context;
                // open the uploaded lansator when the notification is tapped
                PendingIntent activity = PendingIntent.getActivity(context,
                        Long.valueOf(System.currentTimeMillis()).intValue(),
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)), PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder = entry.builder;
                // A zero maximum and zero progress remove the bar, and the notification becomes
                // dismissable and clears itself when tapped.
                builder.setProgress(0, 0, false);
                builder.setContentText(context.getResources().getString(R.string.m_LANSATOR_EDIT_SUCCESS));
                builder.setAutoCancel(true);
                builder.setOngoing(false);
                builder.setSmallIcon(R.drawable.lansator_status_anim_00006);
                builder.setContentIntent(activity);
                UploadNotifier.notificationManager.notify(entry.notificationId, entry.builder.build());
            }
        }
        // Fetches the uploaded item's details. A response with "success" above 0 is parsed into a
        // LansatorRecord and posted sticky inside a CarrierRef; a JSON error is logged, and a
        // network error is logged as an exception.
        LansatorApi.getDetails(lansatorId, new com.android.volley.Response.Listener() {
            @Override
            public void onResponse(Object response) {
                JSONObject res = (JSONObject) response;
                try {
                    if (res != null) {
                        if (res.has("success") && res.getInt("success") > 0) {
                            AppController.eventBus.postSticky(new CarrierRef(new LansatorRecord(res)));
                        }
                    }
                } catch (JSONException e) {
                    AppLog.logError("LansatorShareListener", e.toString());
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.logException(error);
            }
        });

    }

    @Override
    public void onFailure(LansatorShareException e) {
        finished = true;
        // Without a path the ErrorReport carries null; unlike onSuccess, nothing is deleted here.
        File filePath = request.absolutePath != null ? new File(request.absolutePath) : null;
        AppController.eventBus.post(new ErrorReport(request.name, request.label, e, filePath, request.storage));
        UploadNotifier.showRetryNotification(request.name, request, false);

    }
}
