/*
 * Cancel button of the remove-privileges dialog. cancel() closes the dialog and also fires any
 * cancel listener, changing no state.
 */
package com.beltevik.lansator;

import android.content.DialogInterface;

class ProfileFragment$28$1 implements DialogInterface.OnClickListener {
    final /* synthetic */ ProfileFragment$28 this$1;

    ProfileFragment$28$1(ProfileFragment$28 this$1) {
        this.this$1 = this$1;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
