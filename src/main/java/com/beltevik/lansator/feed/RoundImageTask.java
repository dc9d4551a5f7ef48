/*
 * Makes a rounded copy of a LansatorImage's bitmap on a background thread, using a radius of half
 * the width, and then recycles the source bitmap, so callers must not draw the original
 * afterwards. The listener receives the rounded image, or null when there was no usable bitmap.
 */
package com.beltevik.lansator.feed;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.beltevik.lansator.LansatorImage;
import com.beltevik.lansator.helpers.RoundImageHelper;

public class RoundImageTask extends AsyncTask<Void, Void, LansatorImage> {

    /**
     * Written by the constructor on the calling thread and read in doInBackground on a worker
     * thread.
     */
    private volatile LansatorImage image;
    private volatile LansatorImageListener mListener;

    public RoundImageTask(LansatorImage image, LansatorImageListener listener) {
        this.mListener = listener;
        this.image = image;
    }

    @Override
    protected LansatorImage doInBackground(Void... params) {

        LansatorImage roundedImage = null;

        if (image != null && image.bitmapImage() != null && !image.bitmapImage().isRecycled()) {
            Bitmap roundImage = RoundImageHelper.getRoundedCornerBitmap(image.bitmapImage(), image.getWidth() / 2);
            // Recycling comes after the copy is made, since the copy reads the source pixels;
            // afterwards the source bitmap can no longer be used.
            image.bitmapImage().recycle();
            roundedImage = new LansatorImage(roundImage);
        }

        return roundedImage;
    }

    @Override
    protected void onPostExecute(LansatorImage lansatorImage) {
        super.onPostExecute(lansatorImage);

        if (mListener != null)
            mListener.onResult(lansatorImage);
    }
}
