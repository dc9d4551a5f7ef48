/*
 * Glide view target that turns each loaded bitmap into a circular RoundedBitmapDrawable and shows
 * it. Glide calls setResource once the bitmap is ready. The mode field chooses between
 * AppUtils.borderedCircle and a plain circular drawable, and the result goes to the imageView
 * field.
 */
package app.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

public final class BitmapTransformTarget extends BitmapImageViewTarget {

  public final int mode;

  public final ImageView imageView;

  public final Resources resources;

  /**
   * The view handed to super is the one Glide binds the request to, while setResource draws into
   * the imageView field, so the two views can differ.
   */
  public BitmapTransformTarget(ImageView imageViewWrapper, int mode, ImageView imageView, Resources resources) {
        super(imageViewWrapper);

    this.mode = mode;
    this.imageView = imageView;
    this.resources = resources;
  }

    @Override
  public void setResource(Bitmap bitmap) {
    RoundedBitmapDrawable drawable;
    // Mode 1 passes a 1 dp size and white along with the bitmap. Any other mode takes the second
    // path and makes its result circular.
    if (mode == 1) {
      drawable = AppUtils.borderedCircle(ViewUtils
          .dpToPx(1.0F), Color.WHITE, 0, bitmap, resources);
    } else {
      drawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
      drawable.setCircular(true);
    }

    // The drawable is set on the stored field rather than through the superclass's own view.
    imageView.setImageDrawable(drawable);
  }
}
