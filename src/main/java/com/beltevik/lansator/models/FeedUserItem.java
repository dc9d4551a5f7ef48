/*
 * Holds a user's list-display data, parsed from single-letter JSON keys. Follow state is mirrored
 * in AppController.userCache: isFollowing asks the cache, using youFollowing as the local value,
 * and setFollowing updates both. Equality covers names, thumb, description and the three flags,
 * but not the counts or rank.
 */
package com.beltevik.lansator.models;

import com.beltevik.lansator.AppController;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains basic user information used when displaying users in lists.
 */
public class FeedUserItem implements Serializable {
    public String displayName;
    public String userName;
    public String thumb;
    public String description;
    public boolean followingYou = false;
    public boolean youFollowing = false;
    public boolean verified = false;
    /**
     * Counts and rank default to 0 and play no part in equals or hashCode.
     */
    public int rank, followingCount, followerCount, lansatorCount;

    /**
     * Passes userName and the local flag to the user cache, which gives the answer.
     */
    public boolean isFollowing() {
        return AppController.userCache
            .isFollowing(userName, youFollowing);
    }

    /**
     * A null userName gives false; AppController.currentUser must be non-null.
     */
    public boolean isOwnUser() {
        return userName != null && userName.equals(AppController.currentUser.userName);
    }

    /**
     * Keeps the local flag and the cache entry in step.
     */
    public void setFollowing(boolean following) {
        this.youFollowing = following;
        AppController.userCache
            .setFollowing(userName, following);
    }

    public FeedUserItem() {
    }

    /**
     * Only keys that are present are read, so the rest keep their defaults. The integer keys "h",
     * "j" and "k" become true when greater than 0, so 2 counts as true and 0 as false.
     */
    public FeedUserItem(JSONObject o) throws JSONException {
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
     * Two users with different follower counts but the same names, thumb, description and flags
     * are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FeedUserItem that = (FeedUserItem) o;

        if (followingYou != that.followingYou) return false;
        if (youFollowing != that.youFollowing) return false;
        if (verified != that.verified) return false;
        if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null)
            return false;
        if (userName != null ? !userName.equals(that.userName) : that.userName != null)
            return false;
        if (thumb != null ? !thumb.equals(that.thumb) : that.thumb != null) return false;
        return !(description != null ? !description.equals(that.description) : that.description != null);

    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares. With every string null and only verified
        // true, each step yields 0 until the last, which gives 31 × 0 + 1 = 1.
        int result = displayName != null ? displayName.hashCode() : 0;
        result = 31 * result + (userName != null ? userName.hashCode() : 0);
        result = 31 * result + (thumb != null ? thumb.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (followingYou ? 1 : 0);
        result = 31 * result + (youFollowing ? 1 : 0);
        result = 31 * result + (verified ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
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
