/*
 * Reports the end of an export to the gallery. It dismisses activity.alertDialog and then,
 * depending on success, either records the failure and shows alertDialogError or records
 * completion and shows a short toast.
 */
package com.beltevik.lansator.feed;

import android.content.Context;
import android.widget.Toast;

import com.beltevik.lansator.CountlyEvents;

class FeedFullScreenActivity$37 implements Runnable {
	final FeedFullScreenActivity activity;
    FeedFullScreenActivity$37(FeedFullScreenActivity feedfullscreenactivity, boolean flag, Context context1) {
    	activity = feedfullscreenactivity;
        success = flag;
        context = context1;
    }

    public void run() {
        // If alertDialog is null or already closed, nothing runs here, neither the event nor the
        // message.
        if(activity.alertDialog != null && activity.alertDialog.isShowing()) {
        	activity.alertDialog.dismiss();
        	if(!success){
        		CountlyEvents.registerFeedExportToGalleryFailed();
        		activity.alertDialogError.show();
        	}else{
        		CountlyEvents.registerFeedExportToGalleryFinished();
        		Toast.makeText(context, activity.getResources().getString(2131231032), Toast.LENGTH_SHORT).show();
        	}
        }
    }

    final Context context;
    final boolean success;

}
