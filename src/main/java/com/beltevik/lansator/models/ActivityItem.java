/*
 * Holds one activity-feed entry parsed from a JSON object with single-letter keys. While parsing,
 * it stores the acting user in AppController.userCache as a FeedUserItem. The type code decides
 * which further keys are read. valid ends false for unknown or unhandled types, and for uploads
 * when manualVerified is false. The liked state is read and written through the user cache, with
 * the liked field as the local value.
 */
package com.beltevik.lansator.models;

import com.beltevik.lansator.AppController;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityItem {

    public String target;
    public String displayName;
    public String userId;
    public String thumb;
    public int likeTotal;
    public int count;
    public ActivityType type;
    public String text;
    public String comment;
    public String secondaryText;

    /**
     * 0 or 1 from setLiked; follow entries take the raw "j" value.
     */
    public int liked = 0;

    /**
     * Only unread, of these three flags, takes part in equals and hashCode.
     */
    public boolean unread = false;
    public boolean valid = true;
    public boolean dismissed = false;

    /**
     * The number passed to each constant is not stored. Parsing uses declaration position, so
     * codes 0 to 13 match their listed numbers, while positions 14 to 18 hold the composite types.
     */
    public enum ActivityType {
        ActivityLiked(0),
        ActivityCommented(1),
        ActivityRefyused(2),
        ActivityMentionComment(3),
        ActivityMentionLansator(4),
        ActivityFollow(5),
        ActivityUpload(6),
        ActivityUpgraded(7),
        ActivityMessaged(8),
        ActivityFeatured(9),
        ActivityGallery(10),
        ActivityFriendJoinedFacebook(11),
        ActivityFriendJoinedTwitter(12),
        ActivityFriendJoinedAddressBook(13),
        ActivityCompositeManyUsersSameLiked(1000),
        ActivityCompositeManyUsersSameRefyused(1002),
        ActivityCompositeFollow(1005),
        ActivityCompositeSameUserManyLiked(2000),
        ActivityCompositeSameUserManyRefyused(2002);

        ActivityType(int value) {
        }
    }

    /**
     * Passes userId and whether liked is positive to the user cache, which gives the answer.
     */
    public boolean isLiked() {
        return AppController.userCache
            .isFollowing(userId, liked > 0);
    }

    /**
     * Updates the local field and the user cache together.
     */
    public void setLiked(boolean liked) {
        this.liked = (liked) ? 1 : 0;
        AppController.userCache
            .setFollowing(userId, liked);
    }

    public ActivityItem() {
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    public int getCount() {
        return count;
    }

    public ActivityItem(JSONObject activityObject, boolean manualVerified) throws JSONException {
        // "t" is required; getInt throws JSONException if it is missing.
        int type = activityObject.getInt("t");
        try {
            // t=5 gives ActivityFollow. t=1000 or a negative value is out of range, so type stays
            // null and the entry turns invalid below.
            this.type = ActivityType.values()[type];
        } catch (ArrayIndexOutOfBoundsException e) {
            // unknown types leave the type unset
        }
        if (activityObject.has("f")) {
            displayName = activityObject.getString("f");
        }

        if (activityObject.has("e")) {
            userId = activityObject.getString("e");
        }

        if (activityObject.has("g")) {
            thumb = activityObject.getString("g");
        }

        if (activityObject.has("d")) {
            likeTotal = activityObject.getInt("d");
        }

        if (activityObject.has("b")) {
            count = activityObject.getInt("b");
        }

        /*
            Create and cache a feed user item with the same data
         */
        FeedUserItem fui = new FeedUserItem();
        fui.displayName = displayName;
        fui.thumb = thumb;
        fui.userName = userId;
        if (activityObject.has("h")) {
            fui.verified = activityObject.getInt("h") > 0;
        }
        AppController.userCache
            .cacheUser(fui);
        valid = true;

        // Returns before any type-specific keys are read.
        if (this.type == null) {
            valid = false;
            return;
        }

        // Only the types listed in these cases keep valid true.
        switch (this.type) {
            case ActivityLiked:
            case ActivityRefyused:
            case ActivityMentionLansator:
            case ActivityGallery:
                if (activityObject.has("o")) {
                    text = activityObject.getString("o");
                }
                if (activityObject.has("c")) {
                    comment = activityObject.getString("c");
                }
                if (activityObject.has("a")) {
                    target = activityObject.getString("a");
                }
                break;

            case ActivityMentionComment:
            case ActivityCommented:
                if (activityObject.has("a")) {
                    target = activityObject.getString("a");
                }
                if (activityObject.has("o")) {
                    text = activityObject.getString("o");
                }
                if (activityObject.has("c")) {
                    comment = activityObject.getString("c");
                }
                if (activityObject.has("z")) {
                    secondaryText = activityObject.getString("z");
                }
                break;

            case ActivityFollow:
                if (activityObject.has("j")) {
                    liked = activityObject.getInt("j");
                }
                break;
            case ActivityUpload:
                if (activityObject.has("o")) {
                    text = activityObject.getString("o");
                }
                if (activityObject.has("c")) {
                    comment = activityObject.getString("c");
                }
                if (activityObject.has("a")) {
                    target = activityObject.getString("a");
                }
                // Upload entries count only when the caller passes manualVerified.
                valid = manualVerified;
                break;

            case ActivityFeatured:
                if (activityObject.has("o")) {
                    text = activityObject.getString("o");
                }
                if (activityObject.has("c")) {
                    comment = activityObject.getString("c");
                }
                if (activityObject.has("a")) {
                    target = activityObject.getString("a");
                }
                // Featured entries clear the name after the cached user has already taken it.
                displayName = "";
                break;

            // Includes upgrades, messages, friend-joined and composite types.
            default:
                valid = false;
        }
    }

    /**
     * valid and dismissed are left out, and hashCode uses the same fields as this check.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ActivityItem that = (ActivityItem) o;
        return likeTotal == that.likeTotal &&
                count == that.count &&
                liked == that.liked &&
                unread == that.unread &&
                Objects.equals(target, that.target) &&
                Objects.equals(displayName, that.displayName) &&
                Objects.equals(userId, that.userId) &&
                Objects.equals(thumb, that.thumb) &&
                type == that.type &&
                Objects.equals(text, that.text) &&
                Objects.equals(comment, that.comment) &&
                Objects.equals(secondaryText, that.secondaryText);
    }

    @Override
    public int hashCode() {
        return Objects.hash(target, displayName, userId, thumb, likeTotal, count, type, text, comment, liked, unread, secondaryText);
    }
}
