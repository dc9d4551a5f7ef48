/*
 * Mutable box around one Bitmap reference, which may be null.
 */
package app.media;

import android.graphics.Bitmap;

/**
 * Holds a bitmap.
 *
 */

public class BitmapHolder {

    public Bitmap bitmap = null;

    public BitmapHolder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
