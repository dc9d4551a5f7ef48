package app.feed.menu;

import android.content.DialogInterface;

/**
 * cancel listener for the delete gallery YES NO dialog
 */
public class CancelDialogListener implements DialogInterface.OnClickListener {
    /**
     * The argument is not used.
     */
    public CancelDialogListener(GalleryActionListener galleryAction) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
