package com.beltevik.lansator.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Represents a Lansator when returned by a feed
 */
public class LansatorEntry implements Serializable {

    /**
     * The lansator id
     */
    @SerializedName(value = "a")
    public String uid;

}
