/*
 * Keeps the signed-in user's following count and its on-screen number in step when follow events
 * fire, but only while the fragment shows the user's own profile. On other profiles the events
 * change nothing.
 */
package com.beltevik.lansator;

import android.widget.TextView;

import com.beltevik.lansator.AppController;

class ProfileFragment$4
  implements OnFollowingListener
{
  final ProfileFragment this$0;
  final TextView profile_following_number;
  
  ProfileFragment$4(ProfileFragment paramProfileFragment, TextView paramTextView)
  {
    this$0 = paramProfileFragment;
    profile_following_number = paramTextView;
  }
  
  public void onAddFollower()
  {
    int i;
    if (this$0.isOwnProfile)
    {
      i = AppController.getMe().getFollowing() + 1;
      profile_following_number.setText(IOHelper.humanReadableNumbers(i));
      AppController.getMe().setFollowing(i);
    }
  }
  
  public void onRemoveFollower()
  {
    int i;
    if (this$0.isOwnProfile)
    {
      // Clamped at zero, so a removal when the count is already 0 leaves it at 0.
      i = Math.max(0, AppController.getMe().getFollowing() - 1);
      profile_following_number.setText(IOHelper.humanReadableNumbers(i));
      AppController.getMe().setFollowing(i);
    }
  }
}
