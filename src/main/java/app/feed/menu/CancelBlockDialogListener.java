package app.feed.menu;

import android.content.DialogInterface;

/**
 * cancel listener for the block user YES NO dialog
 */
public class CancelBlockDialogListener implements DialogInterface.OnClickListener {
    /**
     * The argument is not used.
     */
    public CancelBlockDialogListener(ProfileActionListener profileAction) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
