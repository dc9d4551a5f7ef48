/*
 * Asks for confirmation before granting the viewed user privileges. The positive button runs
 * ProfileFragment$29$2 and the negative button runs ProfileFragment$29$1.
 */
package com.beltevik.lansator;

import android.app.AlertDialog;
import android.text.Html;
import android.view.View;

//Grant Privileges
class ProfileFragment$29 implements View.OnClickListener {
    final /* synthetic */ ProfileFragment this$0;

    ProfileFragment$29(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    public void onClick(View v) {
        // Texts come from string resources, and the positive label goes through Html.fromHtml for
        // bold text. setCancelable(true) lets back press close the dialog without any change.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.this$0.getActivity());
        builder.setMessage(this.this$0.getResources().getString(R.string.alert_fyriends_privilege_body_message)).setTitle(this.this$0.getResources().getString(R.string.alert_fyriends_privilege_title_message)).setCancelable(true).setPositiveButton(Html.fromHtml("<b>" + this.this$0.getResources().getString(R.string.btn_fyriends_privilege_label) + "<b>"), new ProfileFragment$29$2(this)).setNegativeButton(R.string.cancel, new ProfileFragment$29$1(this));
        builder.create().show();
    }
}
