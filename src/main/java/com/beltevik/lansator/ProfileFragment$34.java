/*
 * Pages the followers list from scroll events. Reaching or nearing the bottom, or a fling that
 * lands close to the loaded end, calls fetchFollowers only while no load is running and the end
 * has not been reached. It passes the fragment's isFollowersIfNotFollowing flag so the next page
 * matches the list already shown. Every other callback does nothing.
 */
package com.beltevik.lansator;

import com.beltevik.lansator.feed.OnDetectScrollListener;

class ProfileFragment$34
  implements OnDetectScrollListener
{
  final ProfileFragment this$0;
  
  ProfileFragment$34(ProfileFragment paramProfileFragment)
  {
    this$0 = paramProfileFragment;
  }
  
  public void onAlmostBottom()
  {
    if ((!this$0.isLoadingFollowers) && (!this$0.reachedBottomFollowers)) {
      this$0.fetchFollowers(this$0.isFollowersIfNotFollowing);
    }
  }
  
  public void onBottom()
  {
    if ((!this$0.isLoadingFollowers) && (!this$0.reachedBottomFollowers)) {
      this$0.fetchFollowers(this$0.isFollowersIfNotFollowing);
    }
  }
  
  public void onDownScrolling() {}
  
  public void onFling() {}
  
  /**
   * Example: with 30 items loaded, a fling to position 6 fetches because 30 <= 6 + 24, while a
   * fling to position 5 does not because 30 > 29.
   */
  public void onFlingFromPosition(int position)
  {
    // Prefetch once the fling lands within 24 items of the loaded end
    if ((!this$0.isLoadingFollowers) && (!this$0.reachedBottomFollowers) && (this$0.followerItems.size() <= position + 24)) {
      this$0.fetchFollowers(this$0.isFollowersIfNotFollowing);
    }
  }
  
  public void onOverScrolled(int amount) {}
  
  public void onOverScrolledTop() {}
  
  public void onScrollSlow() {}
  
  public void onScrollStopped() {}
  
  public void onScrolling(int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
  
  public void onTop() {}
  
  public void onTouching() {}
  
  public void onUpScrolling() {}
}
