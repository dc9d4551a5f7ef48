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
 * Confirmation listener for the block user YES NO dialog
 */
public class BlockConfirmListener implements DialogInterface.OnClickListener {
    public final ProfileActionListener profileAction;
    public final View view;

    public BlockConfirmListener(ProfileActionListener profileAction, View view) {
        this.profileAction = profileAction;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // The local locked flag is set before AppUtils.setBlocked is called. Block passes true and unblock passes
        // false.
        profileAction.user.locked = true;

        // The view is used only as a source for the string resources.
        String title = this.view.getContext().getResources().getString(R.string.m_PROFILE_BLOCKED_BODY);
        Toast.makeText(AppController.instance.getApplicationContext(), title, Toast.LENGTH_SHORT).show();

        // A request that fails, or that the server rejects (success not positive), turns the flag back.
        AppUtils.setBlocked(profileAction.user.userName, true, response -> {
            try {
                if (new JSONObject(response).getInt("success") <= 0) profileAction.user.locked = false;
            } catch (JSONException e) {
                AppLog.logException(e);
            }
        }, error -> profileAction.user.locked = false);
    }
}
