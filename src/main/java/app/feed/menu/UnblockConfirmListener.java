package app.feed.menu;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.feed2.AppLog;
import app.util.AppUtils;

/**
 * Confirmation listener for the unblock user YES NO dialog
 */
public class UnblockConfirmListener implements DialogInterface.OnClickListener {
    public final ProfileActionListener profileAction;
    public final View view;

    public UnblockConfirmListener(ProfileActionListener profileAction, View view) {
        this.profileAction = profileAction;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // Cleared locally before AppUtils.setBlocked is called with false, mirroring BlockConfirmListener.
        profileAction.user.locked = false;

        // The view is used only as a source for the string resources.
        String title = view.getContext().getResources().getString(R.string.m_PROFILE_UNBLOCKED_BODY);
        Toast.makeText(AppController.instance.getApplicationContext(), title, Toast.LENGTH_SHORT).show();

        // A request that fails, or that the server rejects (success not positive), turns the flag back.
        AppUtils.setBlocked(profileAction.user.userName, false, response -> {
            try {
                if (new JSONObject(response).getInt("success") <= 0) profileAction.user.locked = true;
            } catch (JSONException e) {
                AppLog.logException(e);
            }
        }, error -> profileAction.user.locked = true);

    }
}
