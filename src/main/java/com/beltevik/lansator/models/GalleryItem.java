/*
 * Holds one gallery entry: its id, title, thumbnail URL, counts, visibility and subscription
 * flags, plus an optional owner id and decoded thumbnail. The JSON constructor fills most fields
 * from single-letter keys. When an "fy" object is present, it also sets the owner id and a
 * LansatorDescriptor.Thumb decoded from Base64. The no-argument constructor keeps the field
 * defaults. isLiveWallpaper compares the item with the live wallpaper id held by AppController.
 */
package com.beltevik.lansator.models;

import android.util.Base64;

import com.beltevik.lansator.AppController;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryItem implements Serializable {

    /**
     * The JSON constructor does not fill this field, nor subscribed, pending or filePath.
     */
    public boolean ownGalleries = false;

    public String uid = "";

    public String title = "";

    public String thumbUrl = "";

    public boolean categoryPublic = false;

    public int fyuses = 0;

    public int date = 0;

    public boolean subscribed = false;

    /**
     * Whether the gallery is subscribeable.
     */
    public boolean subscribeable = false;
    public boolean pending = false;

    /**
     * Set only when the "fy" object carries "a"; otherwise it stays null.
     */
    public String ownerId;

    public String description;

    /**
     * The gallery thumbnail.
     */
    public LansatorDescriptor.Thumb thumb;

    public String filePath;

    public String getOwnerId() {
        return ownerId;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public void setSubscribeable(boolean subscribeable) {
        this.subscribeable = subscribeable;
    }

    public LansatorDescriptor.Thumb getThumb() {
        return thumb;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    /**
     * Keys "i", "t", "g", "d", "f", "p", "c" and "s" are required. Unlike LansatorDescriptor, a
     * failure decoding the "fy" thumbnail is not caught and propagates from this constructor.
     */
    public GalleryItem(JSONObject j) throws JSONException {
        uid = j.getString("i");
        title = j.getString("t");
        thumbUrl = j.getString("g");
        date = j.getInt("d");
        fyuses = j.getInt("f");
        // "p" and "s" become flags that are true only for values above zero; for example, "p" 0
        // gives a non-public category.
        categoryPublic = j.getInt("p") > 0;
        description = j.getString("c");
        subscribeable = j.getInt("s") > 0;
        if (j.has("fy")) {
            final JSONObject lansator = j.getJSONObject("fy");
            if(lansator.has("a")){
                ownerId = lansator.getString("a");
            }
            if (lansator.has("[")) {
                // The "[" value is Base64 text decoded to bytes and passed to Thumb, which builds
                // and blurs a bitmap using AppController's RenderScript.
                thumb = new LansatorDescriptor.Thumb(Base64.decode(lansator.getString("["), Base64.DEFAULT));
            }

        }
    }

    public GalleryItem() {
    }

    /**
     * Prints thumbUrl under the label thumb, and leaves out ownerId and the decoded thumb.
     */
    @Override
    public String toString() {
        return "GalleryItem{" +
                "ownGalleries=" + ownGalleries +
                ", uid='" + uid + '\'' +
                ", title='" + title + '\'' +
                ", thumb='" + thumbUrl + '\'' +
                ", categoryPublic=" + categoryPublic +
                ", fyuses=" + fyuses +
                ", date=" + date +
                ", subscribed=" + subscribed +
                ", subscribeable=" + subscribeable +
                ", description='" + description + '\'' +
                ", filePath='" + filePath + '\'' +
                '}';
    }

    public boolean isLiveWallpaper() {
        final String liveWallpaperUid = AppController.instance.getLiveWallpaperUid();
        // True only for a non-null uid that starts with "livewallpaper" and either equals the
        // stored live wallpaper uid, has a title equal to it, or has the title
        // "__livewallpaper__"; getLiveWallpaperUid must not return null once the prefix matches,
        // or equals throws.
        return uid != null && uid.startsWith("livewallpaper") && (liveWallpaperUid.equals(uid) || liveWallpaperUid.equals(title) || "__livewallpaper__".equals(title));
    }

}
