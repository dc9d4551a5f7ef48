package com.beltevik.lansator;

import android.content.DialogInterface;
import android.widget.Toast;

import com.beltevik.lansator.AppController;

class ProfileFragment$30$2$2 implements DialogInterface.OnClickListener {
    final /* synthetic */ ProfileFragment$30$2 this$2;

    ProfileFragment$30$2$2(ProfileFragment$30$2 this$2) {
        this.this$2 = this$2;
    }

    /**
     * isBlocked is cleared and the short toast shown before the request returns. A failed or
     * rejected unblock sets the flag again.
     */
    public void onClick(final DialogInterface dialog, int which) {
        dialog.dismiss();
        this.this$2.this$1.this$0.isBlocked = false;
        Toast.makeText(AppController.getInstance().getApplicationContext(), this.this$2.val$dialog.getContext().getResources().getString(R.string.fyuser_unblocking_label), 0).show();
        AppController.getInstance().getUserService().blockUser(this.this$2.this$1.this$0.query, false, new ProfileFragment$30$2$2$1(this), new ProfileFragment$30$2$2$2(this));
    }
}
