/*
 * Media scanner callback that only writes a verbose log line with the scanned path and the URI the
 * scanner returned.
 */
package com.beltevik.lansator.feed;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.beltevik.lansator.DLog;

class FeedFullScreenActivity$38 implements MediaScannerConnection.OnScanCompletedListener {

    final FeedFullScreenActivity activity;
	
    FeedFullScreenActivity$38(FeedFullScreenActivity feedfullscreenactivity) {
        this.activity = feedfullscreenactivity;
    }

    public void onScanCompleted(String path, Uri uri) {
        String tag = FeedFullScreenActivity.TAG;
        // The URI is appended as it is, so a null URI appears in the text as "null".
        String message = (new StringBuilder()).append("file ").append(path).append(" was scanned seccessfully: ").append(uri).toString();
        DLog.v(tag, message);
    }
}
