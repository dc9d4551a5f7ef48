/*
 * Adds the callback's thumbnail view to the tone selector's item container when run from a posted
 * message.
 */
package com.beltevik.lansator.views.widgets.editor;

public class AddViewRunnable implements Runnable {

  public final ThumbnailCallback callback;

  public AddViewRunnable(ThumbnailCallback callback) {
    this.callback = callback;
  }

  @Override
  public void run() {
    callback.toneSelector.itemContainer.addView(callback.view);
  }
}
