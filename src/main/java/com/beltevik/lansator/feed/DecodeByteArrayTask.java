/*
 * The decoded image goes back on the UI thread to a listener, through the id-carrying callback
 * when the three-argument constructor was used.
 */
package com.beltevik.lansator.feed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.LansatorImage;

/**
 * Decodes the bytes given to the constructor into a LansatorImage on a background thread. Arguments
 * passed to execute are ignored.
 */
public class DecodeByteArrayTask extends AsyncTask<byte[], Void, LansatorImage> {

    private String id = null;
    private BitmapFactory.Options decodeOptions;
    /**
     * Volatile, so a listener swapped through setListener from any thread is seen when
     * onPostExecute runs; a null listener drops the result.
     */
    private volatile LansatorImageListener mListener;
    private byte[] bytes;

    /**
     * bytes must not be null, since doInBackground reads its length.
     */
    public DecodeByteArrayTask(byte[] bytes, LansatorImageListener listener) {
        this.mListener = listener;
        this.bytes = bytes;
    }

    public DecodeByteArrayTask(byte[] bytes, String id, LansatorImageListener listener) {
        this.mListener = listener;
        this.bytes = bytes;
        this.id = id;
    }

    @Override
    protected LansatorImage doInBackground(byte[]... args) {
        // Options are built once per task: no subsampling, two-byte RGB_565 pixels without
        // dithering, and screen and target density both set to the device density.
        if (decodeOptions == null) {
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inMutable = false;
            decodeOptions.inSampleSize = 1;
            decodeOptions.inDither = false;
            decodeOptions.inScreenDensity = AppController.getInstance().getDensityDpi();
            decodeOptions.inTargetDensity = AppController.getInstance().getDensityDpi();
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        }

        // decodeByteArray returns null for data it cannot decode, and LansatorImage then receives
        // null.
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);
        return new LansatorImage(bmp);
    }

    @Override
    protected void onPostExecute(LansatorImage image) {
        super.onPostExecute(image);
        // Drops the array reference once the result is delivered, so the bytes are not held for
        // the life of the task object.
        bytes = null;
        if (mListener != null) {
            if (id != null) {
                mListener.onResult(image, id);
            } else {
                mListener.onResult(image);
            }
        }
    }

    public void setListener(final LansatorImageListener listener) {
        this.mListener = listener;
    }
}
