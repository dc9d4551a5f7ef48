/*
 * Holds what a share action needs, including text, a file path, flags and a url, and is
 * serializable except for the transient share service, which is null after deserialization.
 */
package com.beltevik.lansator.models;

import app.ui.items.ShareServiceItem;

import java.io.File;
import java.io.Serializable;

public class ShareInformation implements Serializable {
	public static final long serialVersionUID = 41242342L;

	public String title;
	public String message;
	public String filePath;
	public boolean withVideo;
	public boolean uploaded;
	public String url;

	public transient ShareServiceItem shareService;

	public ShareInformation(String title, String message, File file, boolean withVideo, ShareServiceItem shareService) {
		super();
		this.title = title;
		this.message = message;
		// The file must be non-null, and only its absolute path is kept; uploaded and url stay
		// false and null here.
		this.filePath = file.getAbsolutePath();
		this.withVideo = withVideo;
		this.shareService = shareService;
	}
}
