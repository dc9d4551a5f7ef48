/*
 * Cancel button of the block confirmation. The dialog is cancelled and no block request is sent.
 */
package com.beltevik.lansator;

import android.content.DialogInterface;

class ProfileFragment$30$3$1 implements DialogInterface.OnClickListener {
    final /* synthetic */ ProfileFragment$30$3 this$2;

    ProfileFragment$30$3$1(ProfileFragment$30$3 this$2) {
        this.this$2 = this$2;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
