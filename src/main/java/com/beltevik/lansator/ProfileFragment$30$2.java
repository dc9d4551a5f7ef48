/*
 * Replaces the options dialog with a confirmation for unblocking the viewed user. Its positive
 * button runs ProfileFragment$30$2$2 and its negative button runs ProfileFragment$30$2$1.
 */
package com.beltevik.lansator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

//unblock dialog
class ProfileFragment$30$2 implements View.OnClickListener {
    final /* synthetic */ ProfileFragment$30 this$1;
    final /* synthetic */ Dialog val$dialog;

    ProfileFragment$30$2(ProfileFragment$30 this$1, Dialog dialog) {
        this.this$1 = this$1;
        this.val$dialog = dialog;
    }

    public void onClick(View v) {
        // The options dialog is dismissed first, so only the confirmation stays on screen.
        this.val$dialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.this$1.this$0.getActivity());
        // setCancelable(false) stops back press from closing the dialog, so the user must choose
        // unblock or cancel.
        builder.setMessage(this.this$1.this$0.getResources().getString(R.string.unblock_user_prompt)).setCancelable(false).setTitle(this.this$1.this$0.getResources().getString(R.string.unblock_user_title)).setPositiveButton(this.this$1.this$0.getResources().getString(R.string.unblock), new ProfileFragment$30$2$2(this)).setNegativeButton(R.string.cancel, new ProfileFragment$30$2$1(this));
        builder.create().show();
    }
}
