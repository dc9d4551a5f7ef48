/*
 * Holds one user's profile fields and follow flags, filled either field by field or from a JSON
 * object with single-letter keys. Follow state is kept in two places: in youFollowing and in
 * AppController.userIdentity under the userName, and isFollowed and setFollowed both use that key.
 * isSelf compares against the signed-in profile's username. Equality and hashing cover the names,
 * thumb, description and the three flags, but not the counts or loaded.
 */
package app.model2;

import com.beltevik.lansator.AppController;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User info.
 *
 */
public class FeedUserItem implements Serializable {

    /**
     * Name displayed in the UI.
     */
    public String displayName;
    /**
     * username of the user.
     */
    public String userName;
    public String thumb;
    /**
     * the description of the user
     */
    public String description;
    public int followerCount;
    public int followingCount;
    public int uploadCount;
    public int likeCount;

    public boolean followingYou = false;
    public boolean youFollowing = false;
    public boolean verified = false;

    public FeedUserItem() {
    }

    /**
     * Each key is read only when present, so absent keys leave nulls, zeros and false. A present
     * key holding a non-numeric value for an int field throws JSONException. For "h", "j" and "k"
     * any value above 0 means true; for example "j": 2 sets youFollowing.
     */
    public FeedUserItem(JSONObject object) throws JSONException {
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

    public boolean isFollowed() {
        // Passes userName as the key and youFollowing as the second argument to the shared lookup;
        // setFollowed writes under the same key.
        return AppController.userIdentity.getState(userName, youFollowing);
    }

    public boolean isSelf() {
        // A null userName is never self; otherwise the match is exact and case-sensitive.
        return userName != null && userName.equals(AppController.userProfile.username);
    }

    public void setFollowed(boolean s) {
        youFollowing = s;
        AppController.userIdentity.setState(userName, s);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a JsonFeedUserItem never equals a plain FeedUserItem, even
        // when all fields match.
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
        return description != null ? description.equals(that.description) : that.description == null;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier hash over exactly the fields equals checks, using 0 for null
        // strings and 1 or 0 for the flags.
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
        return "FeedUserItem{displayName='" + displayName + '\''
                + ", userName='" + userName + '\''
                + ", thumb='" + thumb + '\''
                + ", description='" + description + '\''
                + ", followingYou=" + followingYou
                + ", youFollowing=" + youFollowing
                + ", verified=" + verified
                + '}';
    }

    /** Set once the own profile has been loaded from the server. */
    public boolean loaded;

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
