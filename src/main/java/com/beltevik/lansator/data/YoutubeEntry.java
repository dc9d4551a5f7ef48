package com.beltevik.lansator.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Represents a Youtube link in the stream
 * <p/>
 */
public class YoutubeEntry implements Serializable {

    /**
     * The Youtube URL
     */
    @SerializedName(value = "a")
    public String url;
}
