/*
 * Builds a rounded copy of a LansatorImage's bitmap on a background thread, using a corner radius
 * of half the image width, and hands it to a listener on the main thread. When an id was given, it
 * is passed back with the result. The source bitmap is left as it is.
 */
package com.beltevik.lansator.feed;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.beltevik.lansator.LansatorImage;
import com.beltevik.lansator.helpers.RoundImageHelper;

public class RoundBitmapTask extends AsyncTask<Void, Void, LansatorImage> {

    private LansatorImage image;
    private LansatorImageListener mListener;
    private String id;

    public RoundBitmapTask(LansatorImage image, LansatorImageListener listener) {
        this.mListener = listener;
        this.image = image;
    }


    public RoundBitmapTask(LansatorImage image, String id, LansatorImageListener listener) {
        this.mListener = listener;
        this.image = image;
        this.id = id;
    }

    @Override
    protected LansatorImage doInBackground(Void... params) {

        LansatorImage roundedImage = null;

        // A missing image, a null bitmap or a recycled bitmap gives a null result, and the
        // listener is still called with null.
        if (image != null && image.bitmapImage() != null && !image.bitmapImage().isRecycled()) {
            // A radius of half the width, for example 100 px for a 200 px wide image, turns a
            // square image into a circle.
            Bitmap roundImage = RoundImageHelper.getRoundedCornerBitmap(image.bitmapImage(), image.getWidth() / 2);
            roundedImage = new LansatorImage(roundImage);
        }

        return roundedImage;
    }

    @Override
    protected void onPostExecute(LansatorImage lansatorImage) {
        super.onPostExecute(lansatorImage);

        if (mListener != null) {

            // The id picks the listener overload; the two-argument constructor leaves id null, so
            // only onResult(image) is called.
            if (id != null) {
                mListener.onResult(lansatorImage, id);
            } else {
                mListener.onResult(lansatorImage);
            }
        }
    }
}
