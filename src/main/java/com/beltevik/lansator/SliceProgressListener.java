/*
 * Receives Volley progress updates for a slice request and ignores them, so progress reaches
 * neither the image view nor its observer.
 */
package com.beltevik.lansator;

import com.android.volley.Response;

class SliceProgressListener implements Response.ProgressListener {
    final FullScreenImageView imageView;

    SliceProgressListener(FullScreenImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onProgress(long transferredBytes, long totalSize) {
        // Progress is not shown
    }
}
