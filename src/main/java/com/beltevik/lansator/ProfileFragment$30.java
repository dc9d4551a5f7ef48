/*
 * Builds and shows a profile options dialog when the bound view is clicked. It inflates a custom
 * layout and wires listeners on three of its views, and the label and handler of one of them
 * depend on the fragment's isBlocked flag. It then pins the window to the bottom of the screen at
 * full width. Each nested listener receives the dialog so it can close it.
 */
package com.beltevik.lansator;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

class ProfileFragment$30
  implements View.OnClickListener
{
  final ProfileFragment this$0;
  
  ProfileFragment$30(ProfileFragment paramProfileFragment)
  {
    this$0 = paramProfileFragment;
  }
  
  public void onClick(View paramView)
  {
    Dialog localDialog = new Dialog(this$0.getActivity());
    // Window features must be requested before setContentView, so this call has to stay ahead of
    // it.
    localDialog.requestWindowFeature(1);
    localDialog.setContentView(2130903243);
    localDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    localDialog.setCancelable(true);
    paramView = localDialog.findViewById(2131755327);
    localDialog.findViewById(2131755428).setOnClickListener(new ProfileFragment$30$1(this, localDialog));
    TextView localTextView = (TextView)localDialog.findViewById(2131755699);
    // When the profile is not blocked, the $30$3 handler opens a confirmation whose title reuses
    // this label's string.
    if (this$0.isBlocked)
    {
      localTextView.setText(this$0.getResources().getString(2131231264));
      localTextView.setOnClickListener(new ProfileFragment$30$2(this, localDialog));
    }
    else
    {
      localTextView.setText(this$0.getResources().getString(2131231256));
      localTextView.setOnClickListener(new ProfileFragment$30$3(this, localDialog));
    }
    paramView.setOnClickListener(new ProfileFragment$30$4(this, localDialog));
    localDialog.show();
    // Pin the dialog to the bottom of the screen at full width
    WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
    Window localWindow = localDialog.getWindow();
    localWindow.setGravity(80);
    // Copies the window's current attributes so that only the width and height are overridden.
    localLayoutParams.copyFrom(localWindow.getAttributes());
    localLayoutParams.width = -1;
    localLayoutParams.height = -2;
    localWindow.setAttributes(localLayoutParams);
  }
}
