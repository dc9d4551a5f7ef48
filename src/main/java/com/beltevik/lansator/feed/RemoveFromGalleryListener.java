/*
 * Closes the echo dialog and re-enables the echo button. Only when the activity was opened from a
 * gallery does it set result 24980 and ask TabActivity to remove the lansator from that gallery.
 */
package com.beltevik.lansator.feed;

import android.view.View;

import com.beltevik.lansator.TabActivity;

class RemoveFromGalleryListener implements View.OnClickListener {

  final EchoDialogOpener opener;

  RemoveFromGalleryListener(EchoDialogOpener o) {
    opener = o;
  }

  @Override
  public void onClick(View v) {
    opener.activity.echoDialog.dismiss();
    opener.activity.echoesImageView.setOnClickListener(opener.activity.echoWithGalleries);
    if (opener.activity.openedFromGallery) {
      opener.activity.setResult(24980);
      TabActivity.removeItemFromGallery(opener.activity.lansator, opener.activity.galleryItem,
          new RemoveFromGalleryCallback(this));
    }
    // Cleared on every click, after the removal call has been handed the gallery.
    opener.activity.galleryItem = null;
  }
}
