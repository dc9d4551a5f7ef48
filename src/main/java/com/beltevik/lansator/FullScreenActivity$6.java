/*
 * Click handler that opens the upload screen. When IOHelper.isSDK() is true it first calls
 * isLoggedElseDoLogin on AppController, but the upload screen opens in either case.
 */
package com.beltevik.lansator;

import android.view.View;

import com.beltevik.lansator.AppController;

class FullScreenActivity$6 implements View.OnClickListener {
    final FullScreenActivity activity;

    public void onClick(View view) {
        if (IOHelper.isSDK()) {
            AppController.getInstance().isLoggedElseDoLogin();
        }
        activity.startUploadScreen(true);
    }

    FullScreenActivity$6(FullScreenActivity activity) {
        this.activity = activity;
    }
}
