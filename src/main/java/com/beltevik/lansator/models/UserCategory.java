/*
 * Holds a user category that Gson maps from one-letter JSON keys, with a toString that prints
 * every field.
 */
package com.beltevik.lansator.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserCategory implements Serializable {
    /**
     * Each SerializedName binds a field to a one-letter key, so renaming the Java field keeps the
     * JSON mapping, while changing the annotation breaks it.
     */
    @SerializedName("d")
    public long date;
    @SerializedName("f")
    public int count;
    @SerializedName("i")
    public String uid;
    @SerializedName("t")
    public String title;
    @SerializedName("c")
    public String descriptionText;
    @SerializedName("g")
    public String bgImgUrl;
    @SerializedName("p")
    public int published;

    @Override
    public String toString() {
        // Null strings print as null inside the quotes.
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
