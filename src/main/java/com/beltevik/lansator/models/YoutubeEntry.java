/*
 * Wraps a video id that Gson reads from the JSON key a.
 */
package com.beltevik.lansator.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class YoutubeEntry implements Serializable {
	@SerializedName("a")
	public String videoId;
}
