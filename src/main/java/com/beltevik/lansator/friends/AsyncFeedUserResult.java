/*
 * Carries either a user list or an exception; wasSuccessful is true only when there is a list and
 * no exception.
 */
package com.beltevik.lansator.friends;

import com.beltevik.lansator.feed.FeedUserItem;

import java.util.List;

public class AsyncFeedUserResult {
    public Exception exception;
    public List<FeedUserItem> feedUserItemList;

    public boolean wasSuccessful(){
        if(exception == null && feedUserItemList!= null){
            return true;
        }
        return false;
    }
}
