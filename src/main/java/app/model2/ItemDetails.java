/*
 * Extends a FeedUserItem with expiry, counters and flags. One constructor copies profile fields
 * from an existing item, and the other lets FeedUserItem parse the JSON first and then reads
 * further optional keys.
 */
package app.model2;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDetails extends FeedUserItem {

    public long expiry = 0;
    public int likes = 0, views = 0, shares = 0, score, rank;
    public boolean hidden = false, locked = false;

    /**
     * Copies only the listed profile fields; expiry, the counters, hidden and locked keep their
     * initial values, and score and rank stay 0.
     */
    public ItemDetails(FeedUserItem item) {
        this.displayName = item.displayName;
        this.userName = item.userName;
        this.thumb = item.thumb;
        this.description = item.description;
        this.followingYou = item.followingYou;
        this.youFollowing = item.youFollowing;
        this.verified = item.verified;
        this.followerCount = item.followerCount;
        this.followingCount = item.followingCount;
        this.uploadCount = item.uploadCount;
        this.likeCount = item.likeCount;
    }

    public ItemDetails(JSONObject o) throws JSONException {
        super(o);
        // Every key here is optional, and an absent key keeps the field's initial value, so a
        // missing c leaves likes at 0. The m and z flags become true only for values greater than
        // zero.
        if (o.has(":")) expiry = o.getLong(":");
        if (o.has("c")) likes = o.getInt("c");
        if (o.has("d")) views = o.getInt("d");
        if (o.has("u")) shares = o.getInt("u");
        if (o.has("m")) hidden = o.getInt("m") > 0;
        if (o.has("z")) locked = o.getInt("z") > 0;
    }
}
