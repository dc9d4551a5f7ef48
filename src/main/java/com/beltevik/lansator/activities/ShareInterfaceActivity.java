/*
 * Receives a file from a calling app, lets the user set upload options through the share panel,
 * and uploads a cache copy of that file with the share SDK. onCreate resolves the file uri, checks
 * login, builds the panel and requests the profile. The setters store the title, address,
 * visibility and share target, which shareLansator reads when it builds the upload. The SDK
 * reports back through the ShareCallback methods: a failure ends the activity with RESULT_CANCELED
 * and the error message, and a success shows a dialog and, if a target was picked, exports the new
 * item to it.
 */
package com.beltevik.lansator.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.api.LansatorApi;
import app.auth2.AppConfig;
import app.auth2.BaseException;
import app.callbacks.ShareButtonClickListener;
import app.callbacks.ShareCancelListener;
import app.callbacks.ShareDialogClickListener;
import app.callbacks.ShareErrorListener;
import app.callbacks.ShareResponseListener;
import app.callbacks.ViewLansatorClickListener;
import app.feed2.AppLog;
import app.model.ExportRequest;
import app.share2.SharePanel;
import app.ui.items.ShareServiceItem;
import app.util.AppUtils;
import app.util.MediaUtils;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.sdk.share.LansatorShare;
import com.beltevik.sdk.share.LansatorShareImpl;
import com.beltevik.sdk.share.exception.LansatorShareException;

import sdk.share.ShareCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Entry for other apps: they start it for a result with a lansator file (the intent's data or
 * EXTRA_STREAM). The user describes it and uploads it; the result carries the new item's id
 * (RESULT_OK) or the error message (RESULT_CANCELED) under "message". A share target picked in
 * the panel gets the new item's link.
 */
public class ShareInterfaceActivity extends AppCompatActivity implements ShareCallback {
    public static final String TAG = "ShareInterfaceActivity";
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Set in onCreate and read again by shareLansator; when no uri is found, the activity ends
     * before any view is built.
     */
    public Uri fileUri;
    public SharePanel presenter;
    /**
     * Defaults to public; shareLansator calls makePrivate only when setPublic has turned this off.
     */
    public boolean isPublic = true;
    /**
     * While null, no address is passed to the upload.
     */
    public String address;
    public String lansatorTitle;
    /**
     * While null, onSuccess skips the export and only shows the dialog.
     */
    public ShareServiceItem shareTarget;

    public TextView shareButton;
    public View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_interface);

        Intent intent = getIntent();
        // The intent's data takes precedence; EXTRA_STREAM is read only when the data holds no
        // uri.
        fileUri = intent.getData();
        if (fileUri == null) {
            fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (fileUri == null) {
            finishWithMessage(Activity.RESULT_CANCELED, "no file");
            return;
        }
        // When this check fails, the method returns before the panel and button are set up, and no
        // result is set here.
        if (!AppController.instance.checkLoginOrRedirect()) {
            return;
        }

        // The panel is created only after both checks pass, so presenter stays null on either
        // early exit; onRequestPermissionsResult guards against that.
        presenter = new SharePanel();
        presenter.setActivity(this);
        presenter.createView((ViewGroup) findViewById(R.id.main_content), true);
        presenter.bindProfile();

        shareButton = findViewById(R.id.shareBtn);
        progressBar = findViewById(R.id.progress);
        shareButton.setOnClickListener(new ShareButtonClickListener(this));

        LansatorApi.getProfile(AppController.instance.getGalleryKey(), true,
                new ShareResponseListener(this), new ShareErrorListener(this));
    }

    @Override
    protected void onDestroy() {
        // A static call, so it runs even when onCreate returned early and presenter is null.
        SharePanel.releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (presenter != null) {
            presenter.onRequestPermissionsResult(requestCode, grantResults);
        }
    }

    /**
     * The file behind the uri (a file or content uri), copied into the cache so that the sender's
     * file stays as it was. Null when it can't be read.
     */
    public File getFileFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        // The copy is named after the uri's last path segment inside the cache directory, so two
        // shares with the same segment write to the same file.
        File file = new File(MediaUtils.getCacheDirPath(), "share_" + uri.getLastPathSegment());
        // Try-with-resources closes both streams, including on the early null return and on
        // errors.
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1 at end of stream; a 20,000-byte file is
            // written as 8192, 8192 and 3616 bytes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | SecurityException e) {
            AppLog.logError(TAG, "can't read " + uri + ": " + e);
            return null;
        }
        return file;
    }

    /**
     * Nothing in this class turns the button back on.
     */
    public void showUploadingState() {
        shareButton.setEnabled(false);
        shareButton.setText(R.string.m_UPLOADING);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void shareLansator() {
        try {
            // The file is copied again on every call, before any upload option is applied.
            File file = getFileFromUri(fileUri);
            if (file == null) {
                finishWithMessage(Activity.RESULT_CANCELED, "can't read file");
                return;
            }
            final LansatorShare share = new LansatorShareImpl()
                    .setListener(this)
                    .setLabel(lansatorTitle)
                    .setUri(Uri.fromFile(file));
            // A BaseException thrown anywhere in this block ends the activity with RESULT_CANCELED
            // and that exception's message.
            AppConfig.getInstance().load();
            if (!isPublic) {
                share.makePrivate();
            }
            // Optional settings are applied only when they are set, after the builder chain and
            // before upload starts.
            if (address != null) {
                share.withAddress(address);
            }
            share.upload();
        } catch (BaseException e) {
            AppLog.logError(TAG, "Share failed " + e.getMessage());
            finishWithMessage(Activity.RESULT_CANCELED, e.getMessage());
        }
    }

    /**
     * The message is stored under EXTRA_MESSAGE whatever the result code, so the caller always
     * finds it in the result intent.
     */
    public void finishWithMessage(int resultCode, String message) {
        Intent data = new Intent();
        data.putExtra(EXTRA_MESSAGE, message);
        setResult(resultCode, data);
        finish();
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLansatorTitle(String title) {
        this.lansatorTitle = title;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public void setShareTarget(ShareServiceItem target) {
        this.shareTarget = target;
    }

    /**
     * Start, progress and preview events are ignored; only success or failure changes the screen.
     */
    @Override
    public void onStart(String id) {
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onPreview(String id, Bitmap bitmap) {
    }

    @Override
    public void onSuccess(final String lansatorId, String webUrl) {
        // The work is posted to the main thread because the dialog and finish must run there.
        runOnUiThread(() -> {
            // If the activity is already finishing, neither the export nor the dialog runs.
            if (isFinishing()) {
                return;
            }
            if (shareTarget != null) {
                // The export receives the title set before the upload, together with the id and
                // web url that the SDK returned.
                AppUtils.shareToService(this, new ExportRequest(shareTarget, lansatorId, lansatorTitle, webUrl));
            }
            // The positive button, the negative button and cancelling the dialog each get their
            // own listener built with the new id.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.m_LANSATOR_EDIT_SUCCESS)
                    .setPositiveButton(R.string.m_VIEW, new ViewLansatorClickListener(this, lansatorId))
                    .setNegativeButton(R.string.m_OK, new ShareDialogClickListener(this, lansatorId))
                    .setOnCancelListener(new ShareCancelListener(this, lansatorId))
                    .show();
        });
    }

    @Override
    public void onFailure(LansatorShareException e) {
        // Every failure ends the activity with RESULT_CANCELED and the exception's message.
        runOnUiThread(() -> finishWithMessage(Activity.RESULT_CANCELED, e.getMessage()));
    }
}
