/*
 * Shows a non-cancelable warning dialog with the given message. Its OK button, through
 * DismissAndCloseListener, dismisses the dialog and then closes the camera and the activity, and
 * the dialog copies the activity's system UI flags so the screen stays immersive.
 */
package com.beltevik.lansator.Camera;

import android.app.AlertDialog;
import android.view.WindowManager;

import com.beltevik.lansator.R;

class ShowCloseDialogRunnable implements Runnable {
    final CameraActivity activity;
    final String message;

    ShowCloseDialogRunnable(CameraActivity activity,
                            String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        // Nothing is shown once the activity is finishing, since its window is going away.
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.mWeakSelf);
        builder.setMessage(message)
            .setTitle(activity.getResources().getString(R.string.dialog_processing_warning_title))
            .setCancelable(false)
            .setPositiveButton(activity.getResources().getString(R.string.dialog_ok), new DismissAndCloseListener(this));
        AlertDialog promptDialog = builder.create();
        // The window is made non-focusable before show so that showing the dialog does not bring
        // back the system bars.
        promptDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        promptDialog.show();
        // The activity's decor visibility flags are copied onto the dialog so both hide the bars
        // the same way.
        promptDialog.getWindow().getDecorView().setSystemUiVisibility(
                                                                     activity.getWindow().getDecorView().getSystemUiVisibility());
        // Focus is restored only after the flags are copied, so the dialog can take key input
        // again.
        promptDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // The activity's own system UI settings are reapplied after the dialog appears.
        activity.setSystemUIVisibilitySettings();
    }
}
