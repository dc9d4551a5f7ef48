/*
 * Receives a rendered tone-curve preview and sets it on its thumbnail view, then posts an
 * AddViewRunnable so the view is added to the tone selector's container on that container's
 * thread.
 */
package com.beltevik.lansator.views.widgets.editor;

import android.graphics.Bitmap;

import app.render.process.ImageProcessor;
import app.ui.filter.tone.FilterThumbnailView;

public class ThumbnailCallback implements ImageProcessor.ProcessCallback {

  public final FilterThumbnailView view;
  public final ToneSelectorView toneSelector;

  public ThumbnailCallback(ToneSelectorView toneSelector, FilterThumbnailView view) {
    this.toneSelector = toneSelector;
    this.view = view;
  }

  @Override
  public void onResult(Bitmap result) {
    view.setThumbnail(result);
    toneSelector.itemContainer.post(new AddViewRunnable(this));
  }
}
