package app.feed.menu;

import android.content.DialogInterface;

/**
 * cancel listener for the unblock user YES NO dialog
 */
public class CancelUnblockDialogListener implements DialogInterface.OnClickListener {
    /**
     * The argument is not used.
     */
    public CancelUnblockDialogListener(ProfileActionListener profileAction) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
