package app.callbacks;

import android.view.View;

import com.beltevik.lansator.activities.ShareInterfaceActivity;

public class ShareButtonClickListener implements View.OnClickListener {
    public final ShareInterfaceActivity activity;

    public ShareButtonClickListener(ShareInterfaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The uploading state and the share start only when the file at fileUri can be read.
        // Otherwise the click does nothing.
        java.io.File file = activity.getFileFromUri(activity.fileUri);
        if (file != null && file.exists()) {
            activity.showUploadingState();
            activity.shareLansator();
        }
    }
}
