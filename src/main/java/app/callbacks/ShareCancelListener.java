package app.callbacks;

import android.app.Activity;
import android.content.DialogInterface;

import com.beltevik.lansator.activities.ShareInterfaceActivity;

public class ShareCancelListener implements DialogInterface.OnCancelListener {
	public final ShareInterfaceActivity activity;
    public final String lansatorId;

    public ShareCancelListener(ShareInterfaceActivity activity, String lansatorId) {
		this.activity = activity;
        this.lansatorId = lansatorId;
    }

	@Override
	public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog finishes the same way as a button press, with RESULT_OK and the
        // lansator id.
        activity.finishWithMessage(Activity.RESULT_OK, lansatorId);
    }
}
