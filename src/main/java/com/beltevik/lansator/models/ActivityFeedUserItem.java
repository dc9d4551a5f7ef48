/*
 * Parses a user from the same single-letter JSON keys as FeedUserItem's JSON constructor. Equality
 * and hashing depend on displayName alone.
 */
package com.beltevik.lansator.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is very similar to {@link FeedUserItem} and adds an activity type and a message.
 * {@link ActivityItem} also creates a {@link FeedUserItem} to store in the app controller.
 */
public class ActivityFeedUserItem extends FeedUserItem {
    /**
     * Neither constructor here sets type or message.
     */
    public ActivityItem.ActivityType type;
    public String message;

    public ActivityFeedUserItem() {
        super();
    }

    /**
     * Runs FeedUserItem's no-argument constructor implicitly, so missing keys keep the superclass
     * defaults. The key mapping copies FeedUserItem(JSONObject), so a change to one must be made
     * in both.
     */
    public ActivityFeedUserItem(JSONObject o) throws JSONException {
        if (o.has("e")) {
            this.userName = o.getString("e");
        }
        if (o.has("f")) {
            this.displayName = o.getString("f");
        }
        if (o.has("q")) {
            this.followerCount = o.getInt("q");
        }
        if (o.has("r")) {
            this.followingCount = o.getInt("r");
        }
        if (o.has("h")) {
            this.verified = o.getInt("h") > 0;
        }
        if (o.has("x")) {
            this.lansatorCount = o.getInt("x");
        }
        if (o.has("i")) {
            this.rank = o.getInt("i");
        }
        if (o.has("o")) {
            this.description = o.getString("o");
        }
        if (o.has("g")) {
            this.thumb = o.getString("g");
        }
        if (o.has("j")) {
            this.youFollowing = o.getInt("j") > 0;
        }
        if (o.has("k")) {
            this.followingYou = o.getInt("k") > 0;
        }
    }

    /**
     * Two items with the same displayName are equal even if userName differs, and hashCode matches
     * that rule.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ActivityFeedUserItem that = (ActivityFeedUserItem) o;

        if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = displayName != null ? displayName.hashCode() : 0;
        return result;
    }

    @Override
    public String toString() {
        // The label reads FeedUserItem, and type and message are left out.
        return "FeedUserItem{" +
                "displayName='" + displayName + '\'' +
                ", userName='" + userName + '\'' +
                ", thumb='" + thumb + '\'' +
                ", description='" + description + '\'' +
                ", followingYou=" + followingYou +
                ", youFollowing=" + youFollowing +
                ", verified=" + verified +
                '}';
    }
}
