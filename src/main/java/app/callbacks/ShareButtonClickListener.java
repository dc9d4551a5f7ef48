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
        // The uploading state and the share start only when f.w.w.i returns true for the file at
        // fileUri. Otherwise the click does nothing.
        if (f.w.w.i(activity.getFileFromUri(activity.fileUri))) {
            activity.showUploadingState();
            activity.shareLansator();
        }
    }
}
