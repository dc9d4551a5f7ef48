/*
 * Asks for confirmation before removing the viewed user's privileges. The dialog's positive button
 * runs ProfileFragment$28$2 and its negative button runs ProfileFragment$28$1.
 */
package com.beltevik.lansator;

import android.app.AlertDialog;
import android.text.Html;
import android.view.View;

//Remove Privileges
class ProfileFragment$28 implements View.OnClickListener {
    final /* synthetic */ ProfileFragment this$0;

    ProfileFragment$28(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    public void onClick(View v) {
        // The builder needs the activity as its context. All texts come from string resources, and
        // the positive label goes through Html.fromHtml for bold text. Nothing changes until the
        // positive button is pressed, and back press can close the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.this$0.getActivity());
        builder.setMessage(this.this$0.getResources().getString(R.string.alert_fyriends_remove_privilege_body_message)).setCancelable(true).setTitle(this.this$0.getResources().getString(R.string.alert_fyriends_remove_privilege_title_message)).setPositiveButton(Html.fromHtml("<b>" + this.this$0.getResources().getString(R.string.btn_fyriends_remove_privilege_label) + "<b>"), new ProfileFragment$28$2(this)).setNegativeButton(this.this$0.getResources().getString(R.string.cancel), new ProfileFragment$28$1(this));
        builder.create().show();
    }
}
