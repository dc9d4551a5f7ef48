/*
 * Extends a feed user with profile-only counters and flags, built either by copying a feed user's
 * fields or by parsing a JSON object whose optional single-character keys fill the extra fields.
 */
package com.beltevik.lansator.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileUserItem extends FeedUserItem {
    public long timestamp = 0;
    public int sortOrder;
    public int lansatorCount2 = 0;
    public int followerCount2 = 0;
    public int unreadCount = 0;
    public boolean hasNewActivity = false;
    public boolean isPrivate = false;    public int position;

    /**
     * Copies only the inherited fields listed here; the profile-only fields keep their defaults of
     * zero or false.
     */
    public ProfileUserItem(FeedUserItem user) {
        this.displayName = user.displayName;
        this.userName = user.userName;
        this.thumb = user.thumb;
        this.description = user.description;
        this.followingYou = user.followingYou;
        this.youFollowing = user.youFollowing;
        this.verified = user.verified;
        this.followerCount = user.followerCount;
        this.followingCount = user.followingCount;
        this.lansatorCount = user.lansatorCount;
        this.rank = user.rank;
    }

    public ProfileUserItem(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // Each key is optional, so a missing key leaves the default in place; m and z are read as
        // ints where any positive value means true.
        if (jsonObject.has(":"))    timestamp = jsonObject.getLong(":");
        if (jsonObject.has("c"))    lansatorCount2 = jsonObject.getInt("c");
        if (jsonObject.has("d"))    followerCount2 = jsonObject.getInt("d");
        if (jsonObject.has("u"))    unreadCount = jsonObject.getInt("u");
        if (jsonObject.has("m"))    hasNewActivity = jsonObject.getInt("m") > 0;
        if (jsonObject.has("z"))    isPrivate = jsonObject.getInt("z") > 0;
    }
}
