/*
 * Switches the profile's list tab to Following, returning early when the user is not logged in or
 * the tab is already showing. It activates the two pager labels that the Followers tab
 * deactivates, and deactivates the other two.
 */
package com.beltevik.lansator;

import android.view.View;

import com.beltevik.lansator.AppController;

class ProfileFragment$8
  implements View.OnClickListener
{
  final ProfileFragment this$0;
  
  ProfileFragment$8(ProfileFragment paramProfileFragment)
  {
    this$0 = paramProfileFragment;
  }
  
  public void onClick(View paramView)
  {
    if ((!AppController.isLogged()) || (this$0.f.feedType == FeedType.Following)) {
      return;
    }
    this$0.f.feedType = FeedType.Following;
    this$0.changeUIBasedOnFeedType();
    paramView = this$0.feedView.findViewById(2131755680);
    this$0.setPagerTextViewActiveInactive(paramView, false);
    paramView = this$0.feedView.findViewById(2131755679);
    this$0.setPagerTextViewActiveInactive(paramView, false);
    paramView = this$0.feedView.findViewById(2131755682);
    this$0.setPagerTextViewActiveInactive(paramView, true);
    paramView = this$0.feedView.findViewById(2131755681);
    this$0.setPagerTextViewActiveInactive(paramView, true);
    // The list is emptied and the offset set to zero before fetching, so paging restarts at the
    // first page.
    this$0.clearAllFollowers();
    this$0.followersOffset = 0;
    this$0.fetchFollowers(false);
  }
}
