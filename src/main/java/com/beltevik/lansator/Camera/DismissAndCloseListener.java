/*
 * The OK-button handler for the dialog from ShowCloseDialogRunnable: it dismisses the dialog, then
 * closes the camera and finishes the activity reached through the owning runnable.
 */
package com.beltevik.lansator.Camera;

import android.content.DialogInterface;

class DismissAndCloseListener implements DialogInterface.OnClickListener {
    final ShowCloseDialogRunnable owner;

    DismissAndCloseListener(ShowCloseDialogRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        owner.activity.closeCameraAndFinish();
    }
}
