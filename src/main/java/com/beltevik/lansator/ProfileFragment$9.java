/*
 * Shows the galleries list when the profile has categories and the posts list otherwise. In both
 * cases the feed type is set and loading starts before the UI refresh.
 */
package com.beltevik.lansator;

import android.view.View;

class ProfileFragment$9
  implements View.OnClickListener
{
  final ProfileFragment this$0;
  
  ProfileFragment$9(ProfileFragment paramProfileFragment)
  {
    this$0 = paramProfileFragment;
  }
  
  public void onClick(View paramView)
  {
    if (this$0.hasCategories)
    {
      this$0.f.feedType = FeedType.Galleries;
      this$0.fetchCategories();
      this$0.changeUIBasedOnFeedType();
      return;
    }
    this$0.f.feedType = FeedType.Posts;
    this$0.reloadPosts();
    this$0.changeUIBasedOnFeedType();
  }
}
