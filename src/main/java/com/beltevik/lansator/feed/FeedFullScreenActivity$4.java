/*
 * Volley error listener whose handler is empty, so a failed request ends with no message, no log
 * and no change to the activity.
 */
package com.beltevik.lansator.feed;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class FeedFullScreenActivity$4 implements Response.ErrorListener{

	FeedFullScreenActivity$4(FeedFullScreenActivity fullScreenActivity) {
		this.activity = fullScreenActivity;
	}

	final FeedFullScreenActivity activity;
	
	
	@Override
	public void onErrorResponse(VolleyError error) {
		
	}

}
