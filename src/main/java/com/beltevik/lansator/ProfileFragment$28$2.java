/*
 * Confirms removing privileges. The flag is turned off, the action bar is rebuilt and the
 * privilege update request is sent, in that order.
 */
package com.beltevik.lansator;

import android.content.DialogInterface;

class ProfileFragment$28$2 implements DialogInterface.OnClickListener {
    final /* synthetic */ ProfileFragment$28 this$1;

    ProfileFragment$28$2(ProfileFragment$28 this$1) {
        this.this$1 = this$1;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.this$1.this$0.isPrivileged = false;
        this.this$1.this$0.setActionBar();
        this.this$1.this$0.fetchUpgradeFollowerPrivileges();
    }
}
