/*
 * Closes the profile options dialog with cancel, which, unlike dismiss, also notifies any cancel
 * listener set on the dialog.
 */
package com.beltevik.lansator;

import android.app.Dialog;
import android.view.View;

class ProfileFragment$30$4
  implements View.OnClickListener
{
  final ProfileFragment$30 this$1;
  final Dialog dialog;
  
  ProfileFragment$30$4(ProfileFragment$30 outer, Dialog paramDialog)
  {
    this$1 = outer;
    dialog = paramDialog;
  }
  
  public void onClick(View paramView)
  {
    dialog.cancel();
  }
}
