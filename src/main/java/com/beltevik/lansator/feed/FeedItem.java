/*
 * Holds one feed entry: its text fields, owner and re-share users, location, counters, slice and
 * loading flags, and a JSON array of comments. Callers fill it through setters and read it through
 * getters. The only derived reads are the comment accessors, which look up a key in the array by
 * index. The comments array is kept out of default serialization and is written and read back as
 * its JSON text by the private stream hooks.
 */
package com.beltevik.lansator.feed;

import com.beltevik.lansator.Magic;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedItem implements Serializable {

    private String id, name, image, status, profilePic, timeStamp,
            address, username, sliceUrl, magicUrl, description, s3path;
    private int rfs, cmnts, slices, likes;
    /**
     * Null until setLat/setLng are called, so callers that unbox these must check for null first.
     */
    private Double lat, lng;
    /**
     * These wrapper flags start as false so their getters return a value from the start, but a
     * setter given null makes the matching getter return null.
     */
    private Boolean featured = false,
            isRefyusedBy = false,
            hasAddress = false;
    private Magic magic;

    private FeedUserItem refyusedBy = null;
    private FeedUserItem owner = null;
    /**
     * Transient, so default serialization skips it; writeObject and readObject carry it as a
     * string instead.
     */
    private transient JSONArray comments;
    private Boolean firstSliceLoaded = false,
            magicLoaded = false,
            tweenLoaded = false,
            liked = false,
            refyused = false;
    private int slicesProcessed = 0;
    /**
     * One entry per addSliceLength call, in call order; getSliceLength(i) reads position i and
     * throws IndexOutOfBoundsException for an index not yet added.
     */
    private ArrayList<Integer> slicesLength = new ArrayList<>();
    private boolean mPrivate = false;
    private boolean ownLansator = false;
    private boolean forcedToStopProcessing = false;
    private boolean processing = false;

    public FeedItem() {
    }

    /**
     * Sets only these six fields, the same six that toString prints; every other field keeps its
     * initial value.
     */
    public FeedItem(String id, String name, String image, String status, String profilePic, String timeStamp) {
        super();
        this.id = id;
        this.name = name;
        this.image = image;
        this.status = status;
        this.profilePic = profilePic;
        this.timeStamp = timeStamp;
    }

    public void addSliceLength(int length) {
        slicesLength.add(length);
    }

    public String getAddress() {
        return address;
    }

    /**
     * Returns the "display" value of comment i, or "" when the index or key lookup throws
     * JSONException; an element that is not a JSONObject still fails the cast, and comments must
     * have been set first.
     */
    public String getCommentName(int i) {
        String name = "";
        try {
            JSONObject comment = (JSONObject) this.comments.get(i);
            name = comment.getString("display");
        } catch (JSONException e) {
        }
        return name;
    }

    /**
     * Same lookup as getCommentName but on the "content" key, with the same fallback to "" on
     * JSONException.
     */
    public String getCommentText(int i) {
        String name = "";
        try {
            JSONObject comment = (JSONObject) this.comments.get(i);
            name = comment.getString("content");
        } catch (JSONException e) {
        }
        return name;
    }

    /**
     * Same lookup on the "username" key.
     */
    public String getCommentUsername(int i) {
        String name = "";
        try {
            JSONObject comment = (JSONObject) this.comments.get(i);
            name = comment.getString("username");
        } catch (JSONException e) {
        }
        return name;
    }

    /**
     * Counts the elements in the loaded array, which can differ from the stored counter returned
     * by getNoComments; fails if comments is null.
     */
    public int getCommentsCount() {
        int count = comments.length();
        return count;
    }

    public String getDescription() {
        return description;
    }

    public Boolean getFirstSliceLoaded() {
        return firstSliceLoaded;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public Double getLat() {
        return lat;
    }


    public Double getLng() {
        return lng;
    }

    public Magic getMagic() {
        return magic;
    }

    public Boolean getMagicLoaded() {
        return magicLoaded;
    }

    public String getMagicUrl() {
        return magicUrl;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the value stored by setNoComments, not the size of the comments array.
     */
    public int getNoComments() {
        return cmnts;
    }

    public int getNoLikes() {
        return likes;
    }

    public int getNoRefyuses() {
        return rfs;
    }

    public FeedUserItem getOwner() {
        return owner;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public FeedUserItem getRefyusedBy() {
        return refyusedBy;
    }

    public String getS3path() {
        return s3path;
    }

    /**
     * Index i refers to the order in which lengths were added with addSliceLength.
     */
    public int getSliceLength(int i) {
        return slicesLength.get(i);
    }

    public String getSliceUrl() {
        return sliceUrl;
    }

    public int getSlices() {
        return slices;
    }

    public int getSlicesProcessed() {
        return slicesProcessed;
    }

    public String getStatus() {
        return status;
    }


    public String getTimeStamp() {
        return timeStamp;
    }

    public Boolean getTweenLoaded() {
        return tweenLoaded;
    }

    public String getUsername() {
        return username;
    }

    public Boolean hasAddress() {
        return hasAddress;
    }

    /**
     * Counts up from zero; nothing in this class resets it or checks it against slices.
     */
    public void incrementSlicesProcessed() {
        slicesProcessed++;
    }

    public Boolean isFeatured() {
        return featured;
    }

    public boolean isForcedToStopProcessing() {
        return forcedToStopProcessing;
    }

    public Boolean isLiked() {
        return liked;
    }

    public boolean isOwnLansator() {
        return ownLansator;
    }

    public boolean isPrivate() {
        return mPrivate;
    }

    public boolean isProcessing() {
        return processing;
    }

    public Boolean isRefyused() {
        return refyused;
    }

    public Boolean isRefyusedBy() {
        return isRefyusedBy;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setComments(JSONArray jsonArray) {
        this.comments = jsonArray;
    }

    /**
     * Default fields are written first, then the comments JSON text or null; readObject must read
     * them in this same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(comments == null ? null : comments.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Reads the value written after the default fields, e.g. the text [{"content":"hi"}] is
        // parsed back into a one-element array, and null gives a null array.
        String json = (String) in.readObject();
        try {
            comments = json == null ? null : new JSONArray(json);
        } catch (JSONException e) {
            // The parse error is rethrown as IOException so it surfaces as a stream failure; only
            // the message is kept.
            throw new IOException(e.getMessage());
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Accepts null, after which isFeatured returns null; the other Boolean setters behave the same
     * way.
     */
    public void setFeatured(Boolean featured) {
        this.featured = featured;
    }

    public void setFirstSliceLoaded(Boolean loaded) {
        this.firstSliceLoaded = loaded;
    }

    /**
     * Only stores the flag; this class does not link it to processing or slicesProcessed.
     */
    public void setForcedToStopProcessing(boolean forcedToStopProcessing) {
        this.forcedToStopProcessing = forcedToStopProcessing;
    }

    public void setHasAddress(Boolean hasAddress) {
        this.hasAddress = hasAddress;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setIsRefyusedBy(Boolean isRefyusedBy) {
        this.isRefyusedBy = isRefyusedBy;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLiked(Boolean liked) {
        this.liked = liked;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public void setMagic(Magic magic) {
        this.magic = magic;
    }

    public void setMagicLoaded(Boolean magicLoaded) {
        this.magicLoaded = magicLoaded;
    }

    public void setMagicUrl(String magicUrl) {
        this.magicUrl = magicUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the same counter as the String overload below, without parsing.
     */
    public void setNoComments(int cmnts) {
        this.cmnts = cmnts;
    }

    public void setNoComments(String cmnts) {
        // Parses the text as a decimal int, e.g. "12" gives 12; a non-numeric value such as "12a"
        // or null throws NumberFormatException and leaves the old count.
        this.cmnts = Integer.parseInt(cmnts);
    }

    public void setNoLikes(String likes) {
        // Same parsing rule as setNoComments(String), applied to the likes counter.
        this.likes = Integer.parseInt(likes);
    }

    public void setNoRefyuses(String rfs) {
        // Same parsing rule, applied to the counter returned by getNoRefyuses.
        this.rfs = Integer.parseInt(rfs);
    }

    public void setOwnLansator(boolean ownLansator) {
        this.ownLansator = ownLansator;
    }

    public void setOwner(FeedUserItem owner) {
        this.owner = owner;
    }

    public void setPrivate(boolean mPrivate) {
        this.mPrivate = mPrivate;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public void setRefyused(Boolean refyused) {
        this.refyused = refyused;
    }

    public void setRefyusedBy(FeedUserItem refyusedBy) {
        this.refyusedBy = refyusedBy;
    }

    public void setS3path(String s3path) {
        this.s3path = s3path;
    }

    public void setSliceUrl(String sliceUrl) {
        this.sliceUrl = sliceUrl;
    }

    public void setSlices(int slices) {
        this.slices = slices;
    }


    public void setStatus(String status) {
        this.status = status;
    }


    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setTweenLoaded(Boolean tweenLoaded) {
        this.tweenLoaded = tweenLoaded;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        // Joins the six constructor fields with single spaces; a field that was never set appears
        // as "null".
        return id + " " + name + " " + image + " " + status + " " + profilePic + " " + timeStamp;
    }

}
