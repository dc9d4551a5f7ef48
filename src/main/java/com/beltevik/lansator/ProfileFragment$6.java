/*
 * Toggles following of the shown profile when the button is clicked. When isLoggedElseDoLogin
 * returns true, it updates the button, amFollowing, the signed-in user's following count and the
 * fragment's cachedFollowers together, then sends the new state through doFollow. When it returns
 * false, nothing changes.
 */
package com.beltevik.lansator;

import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.AppCompatButton;
import android.view.View;
import android.widget.TextView;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.helpers.UIHelper;

class ProfileFragment$6
  implements View.OnClickListener
{
  final ProfileFragment this$0;
  final AppCompatButton profile_following_user;
  final TextView profile_followers_number;
  
  ProfileFragment$6(ProfileFragment paramProfileFragment, AppCompatButton paramAppCompatButton, TextView paramTextView)
  {
    this$0 = paramProfileFragment;
    profile_following_user = paramAppCompatButton;
    profile_followers_number = paramTextView;
  }
  
  public void onClick(View paramView)
  {
    if (AppController.getInstance().isLoggedElseDoLogin())
    {
      // Unfollow branch: both counts drop by one but never below zero, so a cachedFollowers of 0
      // stays 0.
      if (this$0.amFollowing)
      {
        profile_following_user.setText(this$0.getString(2131230999));
        profile_following_user.setTextColor(ContextCompat.getColor(this$0.getActivity(), 2131623968));
        profile_following_user.setBackgroundResource(2130837608);
        this$0.amFollowing = false;
        int i = AppController.getMe().getFollowing();
        AppController.getMe().setFollowing(Math.max(0, i - 1));
        if (this$0.cachedFollowers > 0) {
          this$0.cachedFollowers -= 1;
        }
      }
      else
      {
        // Follow branch: both counts rise by one, with no upper check.
        profile_following_user.setText(this$0.getString(2131231463));
        profile_following_user.setTextColor(UIHelper.getThemeColor(this$0.getActivity(), 16842806));
        profile_following_user.setBackgroundResource(2130837610);
        this$0.amFollowing = true;
        int following = AppController.getMe().getFollowing();
        AppController.getMe().setFollowing(following + 1);
        this$0.cachedFollowers += 1;
      }
      // The followers number view may be null, in which case only the cached count changes.
      if (profile_followers_number != null) {
        profile_followers_number.setText(IOHelper.humanReadableNumbers(this$0.cachedFollowers));
      }
      // Called after the flip, so it receives the new state: tapping while following passes false.
      this$0.doFollow(this$0.amFollowing);
    }
  }
}
