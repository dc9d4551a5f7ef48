package app.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

public final class BitmapTransformTarget extends b.c.a.v.f.b_2 {

  public final int mode;

  public final ImageView imageView;

  public final Resources resources;

  /**
   * The first view goes to the superclass; the drawable is set on the second.
   */
  public BitmapTransformTarget(ImageView imageViewWrapper, int mode, ImageView imageView, Resources resources) {
        super(imageViewWrapper);

    this.mode = mode;
    this.imageView = imageView;
    this.resources = resources;
  }

    @Override
  public void a(Bitmap bitmap) {
    f.h.g.j.b_2 drawable;
    // Mode 1 passes a 1 dp size and white along with the bitmap. Any other mode takes the second
    // path and calls a(true) on its result.
    if (mode == 1) {
      drawable = f.w.w.a(ViewUtils
          .dpToPx(1.0F), Color.WHITE, 0, bitmap, resources);
    } else {
      drawable = e.a.a.b.a.a(resources, bitmap);
      drawable.a(true);
    }

    imageView.setImageDrawable(drawable);
  }
}
