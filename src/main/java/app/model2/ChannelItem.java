/*
 * Data holder for one channel or explore entry. Three fields are mapped to short JSON keys for
 * Gson; the rest, such as the counts and the gallery and featured flags, keep their own field
 * names.
 */
package app.model2;

import com.google.gson.annotations.SerializedName;

/**
 * channel entry
 *
 */
public class ChannelItem {

    /**
     * Gson reads "i", "t" and "a" into uid, title and thumbUrl; unannotated fields use their field
     * names as keys.
     */
    @SerializedName("i")
    public String uid = "";

    public String subtitle = "";

    /**
     * channel title
     */
    @SerializedName("t")
    public String title = "";

    @SerializedName("a")
    public String thumbUrl = "";


    public FeedUserItem user;


    public LansatorRecord.Thumbnail kind;
    /**
     * description of channel
     */
    public String description = "";

    /**
     * count of fyuses
     */
    public int lansatorCount = 0;

    /**
     * count of galleries
     */
    public int galleryCount = 0;

    public boolean gallery = false;

    public boolean featured = false;

    public ExploreEntryType exploreEntryType;

    /**
     * username in channel
     */
    public String username;

    @Override
    public String toString() {
        // Leaves out subtitle, description, user, kind, galleryCount and featured, and labels
        // lansatorCount as fyuses.
        return "ChannelItem{uid='" + uid + '\''
                + ", title='" + title + '\''
                + ", thumbURL='" + thumbUrl + '\''
                + ", fyuses=" + lansatorCount
                + ", gallery=" + gallery
                + ", exploreGalleryEntryType=" + exploreEntryType
                + ", username='" + username + '\''
                + '}';
    }
}
