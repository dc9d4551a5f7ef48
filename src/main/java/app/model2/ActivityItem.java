/*
 * Parses one activity-feed entry from a compact JSON object with single-letter keys. Before
 * reading the type-specific fields, it builds a FeedUserItem from the same entry and passes it to
 * AppController.userIdentity.storeUser. The numeric "t" value is used as an enum ordinal, and that
 * type decides which other keys are read and whether the item stays visible. Liked state lives
 * both in count and in the shared userIdentity state under the entry's title. Equality and hashing
 * cover the parsed content but not visible or hidden.
 */
package app.model2;

import com.beltevik.lansator.AppController;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityItem {

    public String actor;
    public String uid;
    public String title;
    public String body;
    public int timestamp;
    public int entryId;
    public String message;
    public String extra;
    public ActivityType type;
    public String comment;
    /**
     * For follow entries this holds the "j" value. setLiked overwrites it with 1 or 0, and isLiked
     * hands count > 0 to the shared state lookup.
     */
    public int count = 0;
    /**
     * Set from "h" in the same assignment as the stored user's verified flag, so both become true
     * for any "h" above 0.
     */
    public boolean read = false;
    public boolean visible = true;
    public boolean hidden = false;

    /**
     * parses an activity entry from json.
     *
     * @param object the json entry
     */
    public ActivityItem(JSONObject object, boolean isUserVerified) throws JSONException {
        // getInt throws JSONException when "t" is absent or not numeric, so such an entry aborts
        // construction rather than yielding a hidden item.
        int s1Type = object.getInt("t");
        try {
            // The value is an ordinal, not the constant's code. "t" 9 gives ActivityFeatured,
            // while "t" 14 gives ActivityCompositeManyUsersSameLiked (code 1000). Values below 0
            // or above 18 throw, which leaves type null.
            type = ActivityType.values()[s1Type];
        } catch (ArrayIndexOutOfBoundsException e) {
            // unknown activity type, type stays null
        }
        if (object.has("f"))
            uid = object.getString("f");
        if (object.has("e"))
            title = object.getString("e");
        if (object.has("g"))
            body = object.getString("g");
        if (object.has("d"))
            entryId = object.getInt("d");
        if (object.has("b"))
            timestamp = object.getInt("b");
        // The stored user takes "f" as displayName, "g" as thumb and "e" as userName, reusing the
        // raw values just read.
        FeedUserItem user = new FeedUserItem();
        user.displayName = uid;
        user.thumb = body;
        user.userName = title;
        if (object.has("h"))
            user.verified = read = object.getInt("h") > 0;
        // Runs before the switch, so the Featured case blanking uid does not change the
        // displayName already handed over.
        AppController.userIdentity.storeUser(user);
        visible = true;
        if (type != null) {
            // Most handled types read "o", "c" and "a" into message, comment and actor. Commented
            // and MentionComment also read "z" into extra, and Follow reads only "j". Absent keys
            // leave their fields at the defaults.
            switch (type) {
                case ActivityLiked:
                case ActivityMentionLansator:
                    if (object.has("c"))
                        comment = object.getString("c");
                    if (object.has("o"))
                        message = object.getString("o");
                    if (object.has("a"))
                        actor = object.getString("a");
                    break;
                case ActivityRefyused:
                    if (object.has("o"))
                        message = object.getString("o");
                    if (object.has("c"))
                        comment = object.getString("c");
                    if (object.has("a"))
                        actor = object.getString("a");
                    break;
                case ActivityCommented:
                    if (object.has("o"))
                        message = object.getString("o");
                    if (object.has("c"))
                        comment = object.getString("c");
                    if (object.has("a"))
                        actor = object.getString("a");
                    if (object.has("z"))
                        extra = object.getString("z");
                    break;
                case ActivityFollow:
                    if (object.has("j"))
                        count = object.getInt("j");
                    break;
                case ActivityGallery:
                    if (object.has("o"))
                        message = object.getString("o");
                    if (object.has("c"))
                        comment = object.getString("c");
                    if (object.has("a"))
                        actor = object.getString("a");
                    break;
                case ActivityFeatured: {
                    if (object.has("o"))
                        message = object.getString("o");
                    if (object.has("c"))
                        comment = object.getString("c");
                    if (object.has("a"))
                        actor = object.getString("a");
                    // Featured items end up with an empty uid, and equals and hashCode see that
                    // value.
                    uid = "";
                }
                break;
                case ActivityMentionComment:
                    if (object.has("a"))
                        actor = object.getString("a");
                    if (object.has("o"))
                        message = object.getString("o");
                    if (object.has("c"))
                        comment = object.getString("c");
                    if (object.has("z"))
                        extra = object.getString("z");
                    break;
                case ActivityUpload:
                    if (object.has("o"))
                        message = object.getString("o");
                    if (object.has("c"))
                        comment = object.getString("c");
                    if (object.has("a"))
                        actor = object.getString("a");
                    // Uploads are shown only when the caller passes isUserVerified as true.
                    visible = isUserVerified;
                    break;
                // Reached by Upgraded, Messaged, the three FriendJoined types and every composite
                // type; these items are built but hidden.
                default:
                    visible = false;
                    break;
            }
        } else {
            visible = false;
        }
    }

    /**
     * Reads the shared state keyed by title, passing count > 0 along; setLiked writes under the
     * same key.
     */
    public boolean isLiked() {
        return AppController.userIdentity.getState(title, count > 0);
    }

    /**
     * Writes both places in one call; for a follow entry this replaces the parsed "j" count with 1
     * or 0.
     */
    public void setLiked(boolean s) {
        count = s ? 1 : 0;
        AppController.userIdentity.setState(title, s);
    }

    public ActivityItem() {

    }

    public String getExtra() {
        return extra;
    }

    public int getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ActivityItem.class != o.getClass()) return false;

        ActivityItem item = (ActivityItem) o;

        if (entryId != item.entryId) return false;
        if (timestamp != item.timestamp) return false;
        if (count != item.count) return false;
        if (read != item.read) return false;
        if (!Objects.equals(actor, item.actor)) return false;
        if (!Objects.equals(uid, item.uid)) return false;
        if (!Objects.equals(title, item.title)) return false;
        if (!Objects.equals(body, item.body)) return false;
        if (type != item.type) return false;
        if (!Objects.equals(message, item.message)) return false;
        if (!Objects.equals(comment, item.comment)) return false;
        return Objects.equals(extra, item.extra);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the twelve fields equals compares, keeping the two consistent.
        return Objects.hash(actor, uid, title, body, entryId, timestamp, type, message, comment, count, read, extra);
    }

    /**
     * Each constant's code is dropped, so only declaration order matters: reordering or inserting
     * constants changes what every stored "t" value maps to.
     */
    public enum ActivityType {
        // Base values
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
        // Composite values
        ActivityCompositeManyUsersSameLiked(1000),
        ActivityCompositeManyUsersSameRefyused(1002),
        ActivityCompositeFollow(1005),
        ActivityCompositeSameUserManyLiked(2000),
        ActivityCompositeSameUserManyRefyused(2002);

        // the code is not stored; parsing uses the ordinal
        ActivityType(int code) {
        }
    }
}
