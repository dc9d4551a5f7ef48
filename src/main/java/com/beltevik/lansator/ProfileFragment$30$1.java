/*
 * Shares a link to the viewed profile through the system chooser, then closes the options dialog.
 */
package com.beltevik.lansator;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

class ProfileFragment$30$1 implements View.OnClickListener {
    final /* synthetic */ ProfileFragment$30 this$1;
    final /* synthetic */ Dialog val$dialog;

    ProfileFragment$30$1(ProfileFragment$30 this$1, Dialog dialog) {
        this.this$1 = this$1;
        this.val$dialog = dialog;
    }

    public void onClick(View v) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The link ends with query. The chooser, titled send, lets the user pick any app that
        // accepts plain text.
        shareIntent.putExtra(Intent.EXTRA_TEXT, "http://share.example/u/" + this.this$1.this$0.query);
        shareIntent.setType("text/plain");
        this.this$1.this$0.startActivity(Intent.createChooser(shareIntent, "send"));
        // The dialog is dismissed only after startActivity returns.
        this.val$dialog.dismiss();
    }
}
