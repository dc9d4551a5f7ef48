/*
 * Gallery entry that is either parsed from a JSON object with single-letter keys or left at its
 * defaults by the empty constructor. Parsing fills the core fields from required keys and the
 * owner and cover from an optional nested object. The live-wallpaper check compares this entry
 * against the app-wide setting held by AppController.
 */
package app.model2;

import android.util.Base64;

import app.util2.StringUtil;

import com.beltevik.lansator.AppController;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryItem implements Serializable {

    public boolean ownGalleries = false;
    public String uid = "", title = "", thumb = "";
    public boolean categoryPublic = false;
    public int fyuses = 0;
    public int adapterOrder;
    public int date = 0;
    public boolean subscribed = false, subscribeable = false;
    public boolean pinned = false;
    public String description, owner;

    public LansatorRecord.Thumbnail cover;

    public String filePath;


    /**
     * Keys i, t, g, d, f, p, c and s are read with getString or getInt, which throw JSONException
     * when a key is missing, so any absent one aborts construction.
     */
    public GalleryItem(JSONObject o) throws JSONException {
        uid = o.getString("i");
        title = o.getString("t");
        thumb = o.getString("g");
        date = o.getInt("d");
        fyuses = o.getInt("f");
        // Flags arrive as ints and count as true only when positive: 1 gives true, while 0 or -1
        // give false.
        categoryPublic = o.getInt("p") > 0;
        description = o.getString("c");
        subscribeable = o.getInt("s") > 0;

        // The nested fy object is optional; when it or its inner keys are absent, owner and cover
        // stay null.
        if (o.has("fy")) {
            JSONObject fy = o.getJSONObject("fy");
            if (fy.has("a"))
                owner = fy.getString("a");
            if (fy.has("[")) {
                // The string is Base64-decoded with the DEFAULT flags; input that is not valid
                // Base64 makes Android's decoder throw IllegalArgumentException.
                byte[] bytes = Base64.decode(fy.getString("["), Base64.DEFAULT);
                cover = new LansatorRecord.Thumbnail(bytes);
            }
        }
    }


    public GalleryItem() {
    }

    /**
     * Needs a uid starting with livewallpaper plus one of three matches: the app setting equals
     * uid, the setting equals title, or the title is __livewallpaper__. For example, uid
     * livewallpaper1 with title __livewallpaper__ returns true whatever the setting holds.
     */
    public boolean isLiveWallpaper() {
        String lwp = AppController.instance.getLiveWallpaper();
        return (uid != null && uid.startsWith("livewallpaper")) && (lwp.equals(uid) || lwp.equals(title) || "__livewallpaper__".equals(title));
    }

    public String getOwner() {
        return owner;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public void setSubscribeable(boolean subscribeable) {
        this.subscribeable = subscribeable;
    }

    public LansatorRecord.Thumbnail getCover() {
        return cover;
    }

    public String getThumb() {
        return thumb;
    }

    @Override
    public String toString() {
        // The output covers most fields; pinned, adapterOrder, owner and cover are not printed.
        StringBuilder sb = StringUtil.newBuilder("GalleryItem{ownGalleries=");
        sb.append(ownGalleries);
        sb.append(", uid='");
        StringUtil.appendWithChar(sb, uid, '\'', ", title='");
        StringUtil.appendWithChar(sb, title, '\'', ", thumb='");
        StringUtil.appendWithChar(sb, thumb, '\'', ", categoryPublic=");
        sb.append(categoryPublic);
        sb.append(", fyuses=").append(fyuses);
        sb.append(", date=").append(date);
        sb.append(", subscribed=").append(subscribed);
        sb.append(", subscribeable=").append(subscribeable);
        sb.append(", description='");
        StringUtil.appendWithChar(sb, description, '\'', ", filePath='");
        sb.append(filePath).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
