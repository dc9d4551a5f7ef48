/*
 * Keeps a mode, a target ImageView and Resources; when a(Bitmap) is given a bitmap, it builds a
 * drawable one way for mode 1 and another way for any other mode, then sets that drawable on the
 * held ImageView.
 */
package app.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

public final class AltBitmapTransformTarget extends b.c.a.v.f.b_2 {

  public final int mode;

  public final ImageView imageView;

  public final Resources resources;

  /**
   * The first argument goes only to the superclass; a(Bitmap) draws into the separate imageView
   * field.
   */
  public AltBitmapTransformTarget(ImageView imageViewWrapper, int mode, ImageView imageView, Resources resources) {
    super(imageViewWrapper);

    this.mode = mode;
    this.imageView = imageView;
    this.resources = resources;
  }

  @Override
  public void a(Bitmap bitmap) {
    f.h.g.j.b_2 drawable;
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
