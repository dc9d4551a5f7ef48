/*
 * Closes the profile options dialog and opens a confirmation alert, whose positive and negative
 * buttons are handled by separate nested listeners.
 */
package com.beltevik.lansator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

class ProfileFragment$30$3
  implements View.OnClickListener
{
  final ProfileFragment$30 this$1;
  final Dialog dialog;
  
  ProfileFragment$30$3(ProfileFragment$30 outer, Dialog paramDialog)
  {
    this$1 = outer;
    dialog = paramDialog;
  }
  
  public void onClick(View paramView)
  {
    dialog.dismiss();
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this$1.this$0.getActivity());
    // The alert cannot be cancelled, so a back press or an outside tap will not close it and one
    // of the two buttons must be chosen.
    localBuilder.setMessage(this$1.this$0.getResources().getString(2131231259)).setCancelable(false).setTitle(this$1.this$0.getResources().getString(2131231256)).setPositiveButton(this$1.this$0.getResources().getString(2131231499), new ProfileFragment$30$3$2(this)).setNegativeButton(2131230868, new ProfileFragment$30$3$1(this));
    localBuilder.create().show();
  }
}
