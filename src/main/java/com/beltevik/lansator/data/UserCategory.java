package com.beltevik.lansator.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Represents a category for a user's profile page.
 * <p/>
 */
public class UserCategory implements Serializable {

    /**
     * The epoch time in seconds when this category was created.
     */
    @SerializedName(value = "d")
    public long date;
    /**
     * The number of Fyuses in this category. This is to allow the
     * app to determine which categories to show to a user when
     * they are looking at a profile page
     */
    @SerializedName(value = "f")
    public int count;

    /**
     * The id of the category
     */
    @SerializedName(value = "i")
    public String uid;

    /**
     * The title of the category
     */
    @SerializedName(value = "t")
    public String title;

    /**
     * The description of the category
     */
    @SerializedName(value = "c")
    public String descriptionText;

    /**
     * The background image URL for the category page
     */
    @SerializedName(value = "g")
    public String bgImgUrl;

    /**
     * If the Lansator in the category state is published. If not,
     * then this category should not be shown to other users.
     */
    @SerializedName(value = "p")
    public int published;

    /**
     * Debug text listing every field by its Java name rather than by its one-letter JSON key. Null
     * strings print as 'null'.
     */
    @Override
    public String toString() {
        // published is printed as the raw int value.
        return "UserCategory{" +
                "date=" + date +
                ", count=" + count +
                ", uid='" + uid + '\'' +
                ", title='" + title + '\'' +
                ", descriptionText='" + descriptionText + '\'' +
                ", bgImgUrl='" + bgImgUrl + '\'' +
                ", published=" + published +
                '}';
    }
}
