/*
 * Shows a non-cancelable dialog with the given message and an OK button that only dismisses it.
 * The dialog is stored in mEndOfRecordingToastDialog so the activity keeps a handle to it.
 */
package com.beltevik.lansator.Camera;

import android.app.AlertDialog;
import android.view.WindowManager;

import com.beltevik.lansator.R;

class ShowEndOfRecordingDialogRunnable implements Runnable {
    final CameraActivity activity;
    final String message;

    ShowEndOfRecordingDialogRunnable(CameraActivity activity,
                                     String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        // Nothing is shown once the activity is finishing.
        if (activity.isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity.mWeakSelf);
        builder.setMessage(message)
            .setCancelable(false)
            .setPositiveButton(activity.getResources().getString(R.string.ok), new DismissDialogListener(this));
        // This assignment replaces any dialog already held in mEndOfRecordingToastDialog.
        activity.mEndOfRecordingToastDialog = builder.create();
        // The window is non-focusable while it is shown so that the system bars do not reappear
        // when the dialog appears.
        activity.mEndOfRecordingToastDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                                                 WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        activity.mEndOfRecordingToastDialog.show();
        // The activity's decor visibility flags are copied so the dialog hides the bars the same
        // way.
        activity.mEndOfRecordingToastDialog.getWindow().getDecorView().setSystemUiVisibility(
                                                                                            activity.getWindow().getDecorView().getSystemUiVisibility());
        // Focus is restored after the copy so the dialog can take key input again.
        activity.mEndOfRecordingToastDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        activity.setSystemUIVisibilitySettings();

    }
}
