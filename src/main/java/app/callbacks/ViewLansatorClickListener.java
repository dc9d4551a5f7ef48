package app.callbacks;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.util2.StringUtil;

import com.beltevik.lansator.activities.ShareInterfaceActivity;

public class ViewLansatorClickListener implements DialogInterface.OnClickListener {

    public final ShareInterfaceActivity activity;
    public final String lansatorId;

    public ViewLansatorClickListener(ShareInterfaceActivity activity, String lansatorId) {
        this.activity = activity;
        this.lansatorId = lansatorId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Opens the lansator by id in the viewer scheme before finishing. The activity then closes
        // with RESULT_OK and the id.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(StringUtil.newBuilder("viewer://media.example/v/").append(lansatorId).toString()));
        activity.startActivity(intent);
        activity.finishWithMessage(Activity.RESULT_OK, lansatorId);
    }
}
