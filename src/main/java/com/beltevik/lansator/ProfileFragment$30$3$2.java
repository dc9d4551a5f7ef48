package com.beltevik.lansator;

import android.content.DialogInterface;
import android.widget.Toast;

import com.beltevik.lansator.AppController;

class ProfileFragment$30$3$2 implements DialogInterface.OnClickListener {
    final /* synthetic */ ProfileFragment$30$3 this$2;

    ProfileFragment$30$3$2(ProfileFragment$30$3 this$2) {
        this.this$2 = this$2;
    }

    /**
     * isBlocked is set and the short toast shown before the request returns. A failed or rejected
     * block clears the flag again.
     */
    public void onClick(final DialogInterface dialog, int id) {
        dialog.dismiss();
        this.this$2.this$1.this$0.isBlocked = true;
        Toast.makeText(AppController.getInstance().getApplicationContext(), AppController.getInstance().getApplicationContext().getResources().getString(R.string.fyuser_blocking_label), 0).show();
        AppController.getInstance().getUserService().blockUser(this.this$2.this$1.this$0.query, true, new ProfileFragment$30$3$2$1(this), new ProfileFragment$30$3$2$2(this));
    }
}
