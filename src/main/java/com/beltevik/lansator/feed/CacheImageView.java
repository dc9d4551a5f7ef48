/*
 * Wraps an image URL in a CacheImageRequest sent through the app's shared Volley queue. It reports
 * only success or failure to an optional ResponseObserver and keeps no bitmap. Setting the URL
 * starts the load at once.
 */
package com.beltevik.lansator.feed;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.volley.CacheImageRequest;

public class CacheImageView {
    private String mUrl;

    /**
     * Read when the response arrives, not when the request is built, so an observer set just after
     * setImageUrl still hears the result if it is set in time; while null, the outcome is dropped.
     */
    ResponseObserver mObserver;

    public interface ResponseObserver {
        public void onError();
        public void onSuccess();
    }

    private void loadImage() {
        CacheImageRequest cacheImageRequest = new CacheImageRequest(Request.Method.GET, mUrl,
                new Response.Listener<Boolean>() {
                    @Override
                    public void onResponse(Boolean response) {
                        if (mObserver != null) {
                            mObserver.onSuccess();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mObserver != null) {
                    mObserver.onError();
                }
            }
        });
        AppController.getInstance().addToRequestQueue(cacheImageRequest);
    }

    /**
     * Each call enqueues a new request; earlier requests stay in the queue.
     */
    public void setImageUrl(String url) {
        mUrl = url;
        loadImage();
    }

    public void setResponseObserver(ResponseObserver mObserver) {
        this.mObserver = mObserver;
    }
}
