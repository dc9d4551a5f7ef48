/*
 * Kinds of feed a screen can show; FeedFragmentDetails starts at Undecided.
 */
package com.beltevik.lansator;

import java.io.Serializable;

enum FeedType implements Serializable {
    Undecided,
    Feed,
    Galleries,
    Gallery,
    Posts,
    OwnPosts,
    Local,
    Echoes,
    Followers,
    Following,
    Hash
}
