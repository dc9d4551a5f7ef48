/*
 * Maps each FeedType constant's ordinal to a fixed case number, from Followers as 1 through Hash
 * as 11, so switch statements over FeedType can pick their case by ordinal. Each store sits in its
 * own try block. A constant missing at runtime raises a NoSuchFieldError, which is caught and
 * leaves only that slot unset.
 */
package com.beltevik.lansator;

// Ordinal lookup table for switches on FeedType
class ProfileFragment$35
{
  /**
   * The array is sized to the runtime constant count, and any slot that is never set stays 0,
   * which matches no case. Example: the slot at Following.ordinal() holds 2.
   */
  static final int[] $SwitchMap$com$beltevik$lansator$FeedType = new int[FeedType.values().length];
  
  static
  {
    try
    {
      $SwitchMap$com$beltevik$lansator$FeedType[FeedType.Followers.ordinal()] = 1;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$beltevik$lansator$FeedType[FeedType.Following.ordinal()] = 2;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$beltevik$lansator$FeedType[FeedType.Undecided.ordinal()] = 3;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$beltevik$lansator$FeedType[FeedType.Galleries.ordinal()] = 4;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$beltevik$lansator$FeedType[FeedType.Posts.ordinal()] = 5;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$beltevik$lansator$FeedType[FeedType.OwnPosts.ordinal()] = 6;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$beltevik$lansator$FeedType[FeedType.Echoes.ordinal()] = 7;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$beltevik$lansator$FeedType[FeedType.Local.ordinal()] = 8;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$beltevik$lansator$FeedType[FeedType.Feed.ordinal()] = 9;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$beltevik$lansator$FeedType[FeedType.Gallery.ordinal()] = 10;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$beltevik$lansator$FeedType[FeedType.Hash.ordinal()] = 11;
    }
    catch (NoSuchFieldError e) {}
  }
}
