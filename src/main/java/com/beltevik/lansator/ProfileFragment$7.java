/*
 * Switches the profile's list tab to Followers, returning early when the user is not logged in or
 * the tab is already showing, so repeated taps do not reload the list.
 */
package com.beltevik.lansator;

import android.view.View;

import com.beltevik.lansator.AppController;

class ProfileFragment$7
  implements View.OnClickListener
{
  final ProfileFragment this$0;
  
  ProfileFragment$7(ProfileFragment paramProfileFragment)
  {
    this$0 = paramProfileFragment;
  }
  
  public void onClick(View paramView)
  {
    if ((!AppController.isLogged()) || (this$0.f.feedType == FeedType.Followers)) {
      return;
    }
    this$0.f.feedType = FeedType.Followers;
    this$0.changeUIBasedOnFeedType();
    paramView = this$0.feedView.findViewById(2131755680);
    this$0.setPagerTextViewActiveInactive(paramView, true);
    paramView = this$0.feedView.findViewById(2131755679);
    this$0.setPagerTextViewActiveInactive(paramView, true);
    paramView = this$0.feedView.findViewById(2131755682);
    this$0.setPagerTextViewActiveInactive(paramView, false);
    paramView = this$0.feedView.findViewById(2131755681);
    this$0.setPagerTextViewActiveInactive(paramView, false);
    // Clearing the list and resetting the offset to 0 first makes the fetch start from the first
    // page on an empty list. The flag passed is true on this tab and false on the Following tab.
    this$0.clearAllFollowers();
    this$0.followersOffset = 0;
    this$0.fetchFollowers(true);
  }
}
