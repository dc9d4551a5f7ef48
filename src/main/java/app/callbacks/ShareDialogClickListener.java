package app.callbacks;

import android.app.Activity;
import android.content.DialogInterface;

import com.beltevik.lansator.activities.ShareInterfaceActivity;

public class ShareDialogClickListener implements DialogInterface.OnClickListener {
	public final ShareInterfaceActivity activity;
    public final String lansatorId;

    public ShareDialogClickListener(ShareInterfaceActivity activity, String lansatorId) {
		this.activity = activity;
        this.lansatorId = lansatorId;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
        // Every button, whatever "which" is, finishes the activity with RESULT_OK and the lansator id.
        activity.finishWithMessage(Activity.RESULT_OK, lansatorId);
    }
}
