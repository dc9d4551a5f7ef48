/*
 * Volley success handler that loads the returned lansator into the activity when the response's
 * success field is above zero. Parsing and the navigation calls run on a new worker thread, and
 * only the view setup is posted back to the UI thread. A null response, a missing field, or a
 * value of zero or less changes nothing, including the toast.
 */
package com.beltevik.lansator.feed;

import android.widget.Toast;

import com.android.volley.Response;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.DpaWorkItem$Resolution;
import com.beltevik.lansator.FeedDecider;
import com.beltevik.lansator.LansatorDescriptor;

import org.json.JSONException;
import org.json.JSONObject;

class FeedFullScreenActivity$3 implements Response.Listener<JSONObject> {

    FeedFullScreenActivity$3(FeedFullScreenActivity feedFullscreenActivity, Toast toast) {
        this.activity = feedFullscreenActivity;
        this.toast = toast;
    }

    public void onResponse(final JSONObject jsonObject) {
        try {
            if(jsonObject != null && jsonObject.has("success")) {
                // A JSONException from getInt is caught below and ignored, so a non-numeric
                // success value has the same effect as no value.
                int i = jsonObject.getInt("success");
                if(i > 0) {
                    (new Thread(new Runnable() {
						@Override
						public void run() {
			                try {
								// If parsing throws, activity.lansator keeps its old value, the
								// toast is not cancelled, and the error is only logged.
								LansatorDescriptor lansator = new LansatorDescriptor(jsonObject);
								activity.lansator = lansator;
				                // Computed on the worker thread after lansator is replaced, so the UI
				                // step shows the blurred thumbnail only when a bitmap exists.
				                final boolean displayBlurredThumb = activity.lansator != null && activity.lansator.thumb != null && activity.lansator.thumb.bitmap != null;
								toast.cancel();
								FeedDecider.getInstance().goToFullscreenWithItem(lansator
										, DpaWorkItem$Resolution.LOW);
								AppController.setFullscreenActivity(true);
								// View work has to run on the UI thread, so initLansator and the
								// thumbnail setup are posted there after the navigation calls.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										activity.initLansator();
										if(displayBlurredThumb) {
											activity.lansatorImageView.setBlobThumbnailImage(activity.lansator.thumb.bitmap);
											activity.lansatorImageView.setThumbnailVisibility(true);
										}
									}
								});
							} catch (JSONException e) {
								DLog.printErrorWithStackTrace(e);
							}
						}
                	
                    })).start();
                }
            }
        } catch(JSONException jsonexception) {
        }
    }

    final Toast toast;
    final FeedFullScreenActivity activity;
}
