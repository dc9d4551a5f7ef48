/*
 * Handles a failed slice request by logging its message through VolleyLog; the image view's
 * observer gets no callback for the failed slice.
 */
package com.beltevik.lansator;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

class SliceErrorListener implements Response.ErrorListener {
    final FullScreenImageView imageView;

    SliceErrorListener(FullScreenImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        VolleyLog.c("lansatorRequest", "Error: " + volleyError.getMessage());

    }
}
