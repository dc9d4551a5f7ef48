package com.beltevik.lansator;

import com.android.volley.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Listener that handles the slice download. It stores the slice in a folder named after the item
 * id inside the app cache folder. In case it is already available on the device, it doesn't store
 * it again
 */

class SliceDownloadListener implements Response.Listener<byte[]> {
    final FullScreenImageView imageView;
    final int slice;

    SliceDownloadListener(FullScreenImageView imageView, int slice) {
        this.imageView = imageView;
        this.slice = slice;
    }

    @Override
    public void onResponse(byte[] bytes) {
        File cacheDirectory = imageView.getContext().getCacheDir();
        // Slices are grouped in a cache subfolder named after the item id. The mkdirs result is
        // ignored because the folder may already exist.
        File cachedItemDirectory = new File(cacheDirectory + "/" + imageView.item.getId());
        cachedItemDirectory.mkdirs();
        File sliceFile = new File(cachedItemDirectory,"lansator_h264_" + slice + ".mp4");
        // A file whose length matches the expected slice length is reused, and the downloaded
        // bytes are dropped.
        if (sliceFile.exists() &&
                sliceFile.length() == imageView.item.getSliceLength(slice)) {
            DLog.d("FullScreenImageView", "Slice "+slice+" already there");
            if(imageView.mObserverFullScreen != null)
                imageView.mObserverFullScreen.onSliceDownloaded(slice);
        }
        else {
            // If writing fails, the observer is not notified for this slice.
            try {
                OutputStream output = new FileOutputStream(sliceFile);
                try {
                    output.write(bytes);
                } finally {
                    // The stream is closed even when write throws.
                    output.close();
                }
                DLog.d("FullScreenImageView", "slice "+slice+" downloaded");
                if(imageView.mObserverFullScreen != null)
                    imageView.mObserverFullScreen.onSliceDownloaded(slice);
            } catch (IOException e) {
                DLog.d("FullScreenImageView", "slice "+slice+" could not be stored: "+e);
                sliceFile.delete();
            }
        }
    }
}
