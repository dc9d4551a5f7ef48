/*
 * The OK-button handler for the dialog from ShowEndOfRecordingDialogRunnable; it only dismisses
 * the dialog and does nothing else to the activity.
 */
package com.beltevik.lansator.Camera;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    final ShowEndOfRecordingDialogRunnable owner;

    DismissDialogListener(ShowEndOfRecordingDialogRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
