/*
 * Holds one gallery's data, filled either through setters or from a JSON object with single-letter
 * keys. It is Serializable, which lets the adapter put it into a Bundle for the edit screen. The
 * int overloads of setCategoryPublic and setSubscribeable turn numeric flags into booleans.
 */
package com.beltevik.lansator;

import android.graphics.Bitmap;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryItem implements Serializable {
    private boolean ownGalleries = false;
    private String uid = "";
    private String title = "";
    private String thumb = "";
    private boolean categoryPublic = false;
    private int fyuses = 0;
    /**
     * GalleryAdapter offers edit and remove only when this is positive.
     */
    private int date = 0;
    private boolean subscribed = false;
    /**
     * Transient, so it is left out of serialization and is null after a bundle round trip.
     */
    private transient Bitmap thumbnail = null;
    private boolean subscribeable = false;
    private boolean changed = false;
    /**
     * Unlike the other strings, these two start as null, so a blank item has a null description
     * and file path.
     */
    private String description;
    private String filePath;
    private boolean isNewGallery = false;

    public GalleryItem() {

    }

    // builds the gallery item from a JSON object
    public GalleryItem(JSONObject response) throws JSONException {
        // Maps i to uid, t to title, g to thumb, d to date, f to the count, p to the public flag,
        // c to description and s to subscribeable. getString and getInt throw JSONException when a
        // key is missing, so all eight keys are required.
        setUid(response.getString("i"));
        setTitle(response.getString("t"));
        setThumb(response.getString("g"));
        setDate(response.getInt("d"));
        setFyuses(response.getInt("f"));
        setCategoryPublic(response.getInt("p"));
        setDescription(response.getString("c"));
        setSubscribeable(response.getInt("s"));

    }

    public int getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getFyuses() {
        return fyuses;
    }

    public String getThumb() {
        return thumb;
    }

    public String getTitle() {
        return title;
    }

    public String getUid() {
        return uid;
    }

    public boolean isCategoryPublic() {
        return categoryPublic;
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean isNewGallery() {
        return isNewGallery;
    }

    public boolean isOwnGalleries() {
        return ownGalleries;
    }

    public boolean isSubscribeable() {
        return subscribeable;
    }

    public void setCategoryPublic(int categoryPublic) {
         // Any positive number gives true, while zero and negative numbers give false: 1 becomes
         // true and 0 becomes false.
         this.categoryPublic = categoryPublic>0;
    }

    public void setCategoryPublic(boolean categoryPublic) {
        this.categoryPublic = categoryPublic;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFyuses(int fyuses) {
        this.fyuses = fyuses;
    }

    public void setNewGallery(boolean newGallery) {
        isNewGallery = newGallery;
    }

    public void setOwnGalleries(boolean ownGalleries) {
        this.ownGalleries = ownGalleries;
    }

    public void setSubscribeable(int subscribeable) {
         // Same rule as the int setCategoryPublic: only values above zero count as true.
         this.subscribeable = subscribeable>0;
    }

    public void setSubscribeable(boolean subscribeable) {
        this.subscribeable = subscribeable;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        // Leaves out thumbnail, changed and isNewGallery.
        return "GalleryItem{" +
                "ownGalleries=" + ownGalleries +
                ", uid='" + uid + '\'' +
                ", title='" + title + '\'' +
                ", thumb='" + thumb + '\'' +
                ", categoryPublic=" + categoryPublic +
                ", fyuses=" + fyuses +
                ", date=" + date +
                ", subscribed=" + subscribed +
                ", subscribeable=" + subscribeable +
                ", description='" + description + '\'' +
                ", filePath='" + filePath + '\'' +
                '}';
    }
}
