/*
 * Dialog button handler that just cancels the dialog it belongs to and changes nothing else on the
 * activity.
 */
package com.beltevik.lansator;

import android.content.DialogInterface;

class FullScreenActivity$2 implements DialogInterface.OnClickListener {
    final FullScreenActivity activity;

    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    FullScreenActivity$2(FullScreenActivity activity) {
        this.activity = activity;
    }
}
