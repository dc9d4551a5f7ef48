/*
 * Gson model for a channel or gallery tile: the annotations map the JSON keys i, t and a onto uid,
 * title and thumbURL. The remaining fields carry no annotation and hold owner, user, count,
 * gallery and subscription details for the tile.
 */
package com.beltevik.lansator.explore;

import com.beltevik.lansator.feed.FeedUserItem;
import com.google.gson.annotations.SerializedName;

public class ChannelItem {

    @SerializedName(value = "i")
    public String uid = "";
    @SerializedName(value = "t")
    public String title = "";
    @SerializedName(value = "a")
    public String thumbURL = "";
    public String owner = "";
    public FeedUserItem feedUserItem;
    public int fyuses = 0;
    public boolean gallery = false;
    public boolean subscribeable = false;
    public ExploreGalleryEntryTypes exploreGalleryEntryType;
    public String username;

    /**
     * Leaves out owner, feedUserItem and subscribeable; a null username or exploreGalleryEntryType
     * prints as null.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ChannelItem{");
        sb.append("uid='").append(uid).append('\'');
        sb.append(", title='").append(title).append('\'');
        sb.append(", thumbURL='").append(thumbURL).append('\'');
        sb.append(", fyuses=").append(fyuses);
        sb.append(", gallery=").append(gallery);
        sb.append(", exploreGalleryEntryType=").append(exploreGalleryEntryType);
        sb.append(", username='").append(username).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
