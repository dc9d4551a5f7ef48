/*
 * Static helpers that build and show alert dialogs in the device-default light alert theme, and
 * return the shown dialog so callers can keep or dismiss it. One dialog runs a caller-supplied
 * action on the UI thread when its single button or the back key is used. The other reports a
 * storage error and makes the camera activity close the camera and finish.
 */
package com.beltevik.lansator.Camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

import com.beltevik.lansator.R;

public class CameraUtil {
	
	/**
	 * Both the negative button and the back key post runnable to the UI thread, but only when it
	 * isn't null. The button closes the dialog through AlertDialog's own button handling, while
	 * the back path dismisses it explicitly. The dialog is already showing when it is returned.
	 */
	public static AlertDialog showBatteryInfoDialog(final Activity activity,
            boolean cancelable, int titleId, int resId, int buttonString, final Runnable runnable) {
        AlertDialog dialog = null;

        AlertDialog.Builder b = new AlertDialog.Builder
                (new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert));
        b.setCancelable(cancelable);
        b.setTitle(titleId);
        b.setMessage(resId);
        b.setNegativeButton(buttonString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (runnable != null)
                activity.runOnUiThread(runnable);
            }
        });

        b.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                KeyEvent event) {
                // Back key runs the action and closes the dialog; every key is consumed
                if (keyCode == KeyEvent.KEYCODE_BACK &&
                    dialog != null) {
                    if (runnable != null)
                        activity.runOnUiThread(runnable);
                    dialog.dismiss();
                }
                return true;
            }
        });

        dialog = b.show();
        return dialog;

    }
	
	/**
	 * activity must be a CameraActivity, because the OK button and the back key both cast it to
	 * call closeCameraAndFinish. If the activity is already finishing, nothing is shown and null
	 * is returned.
	 */
	public static AlertDialog showStorageLowAndFinish(final Activity activity, final String message) {
        AlertDialog dialog = null;
        TypedValue tv = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, tv, true);

        // Display dialog
        if (!activity.isFinishing()) {
        	AlertDialog.Builder b = new AlertDialog.Builder
                    (new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert));
        	// Not cancelable, so the dialog only closes through OK or the back key, and each of
        	// those also closes the camera.
        	b.setCancelable(false);
        	b.setTitle(R.string.dialog_storageerror_title);
        	b.setMessage(message);
        	b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int which) {
        	    	((CameraActivity) activity).closeCameraAndFinish();
        	    }
        	});
        	
        	 b.setOnKeyListener(new DialogInterface.OnKeyListener() {
        	            @Override
        	            public boolean onKey(DialogInterface dialog, int keyCode,
        	                KeyEvent event) {
        	                // Back key closes the dialog and the camera; every key is consumed
        	                if (keyCode == KeyEvent.KEYCODE_BACK &&
        	                    dialog != null) {
        	                	dialog.dismiss();
        	                	((CameraActivity) activity).closeCameraAndFinish();
        	                }
        	                return true;
        	            }
        	});
        	
        	dialog = b.show();
        }
        return dialog;
  }
}
