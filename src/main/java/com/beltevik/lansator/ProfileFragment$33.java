/*
 * Opens the profile settings screen from the fragment's activity when the bound view is clicked,
 * passing true as the helper's flag.
 */
package com.beltevik.lansator;

import android.view.View;

import com.beltevik.lansator.util.ComponentUtils;

class ProfileFragment$33
  implements View.OnClickListener
{
  final ProfileFragment this$0;
  
  ProfileFragment$33(ProfileFragment paramProfileFragment)
  {
    this$0 = paramProfileFragment;
  }
  
  public void onClick(View paramView)
  {
    ComponentUtils.segueToProfileSettings(this$0.getActivity(), true);
  }
}
