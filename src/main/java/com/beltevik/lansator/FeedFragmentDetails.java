/*
 * Serializable holder of a feed fragment's state: feed type, current feed URL, update, pause and
 * animation flags, back-stack position and an id map.
 */
package com.beltevik.lansator;

import java.io.Serializable;
import java.util.HashMap;

public class FeedFragmentDetails implements Serializable {
    boolean isAfterAnimation = false;
    FeedType feedType = FeedType.Undecided;
    boolean isPendingDisplay = false;

    String currentFeedUrl = "";
    boolean currentForcingUpdate = false;
    boolean paused = false;
    int backStackEntryPosition = 0;

    HashMap<String, Integer> ids;

}
