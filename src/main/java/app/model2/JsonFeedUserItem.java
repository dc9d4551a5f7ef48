/*
 * Subclass of FeedUserItem that parses the same single-letter JSON keys itself and adds an
 * activity type and notes. Its identity is narrowed to the display name alone.
 */
package app.model2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * user item parsed from json, with an activity type and notes.
 */
public class JsonFeedUserItem extends FeedUserItem {

    /**
     * Neither constructor assigns these fields; they stay null until set directly.
     */
    public ActivityItem.ActivityType activityType;
    public String notes;

    public JsonFeedUserItem() {

    }

    /**
     * The no-argument superclass constructor runs implicitly, and the parent's key mapping is
     * repeated here, so a change to one parser does not reach the other.
     */
    public JsonFeedUserItem(JSONObject object) throws JSONException {
        if (object.has("e"))
            userName = object.getString("e");
        if (object.has("f"))
            displayName = object.getString("f");
        if (object.has("q"))
            followerCount = object.getInt("q");
        if (object.has("r"))
            followingCount = object.getInt("r");
        if (object.has("h"))
            verified = object.getInt("h") > 0;
        if (object.has("x"))
            uploadCount = object.getInt("x");
        if (object.has("i"))
            likeCount = object.getInt("i");
        if (object.has("o"))
            description = object.getString("o");
        if (object.has("g"))
            thumb = object.getString("g");
        if (object.has("j"))
            youFollowing = object.getInt("j") > 0;
        if (object.has("k"))
            followingYou = object.getInt("k") > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || JsonFeedUserItem.class != o.getClass()) return false;

        JsonFeedUserItem that = (JsonFeedUserItem) o;

        // Two items with the same displayName are equal whatever their other fields, and two with
        // a null displayName are equal too. hashCode uses the same single field.
        return displayName != null ? displayName.equals(that.displayName) : that.displayName == null;
    }

    @Override
    public int hashCode() {
        return displayName != null ? displayName.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Prints the parent's fields under the FeedUserItem label, without activityType or notes.
        return "FeedUserItem{displayName='" + displayName + '\''
                + ", userName='" + userName + '\''
                + ", thumb='" + thumb + '\''
                + ", description='" + description + '\''
                + ", followingYou=" + followingYou
                + ", youFollowing=" + youFollowing
                + ", verified=" + verified
                + '}';
    }
}
