/*
 * Receives the gallery picked in the echo dialog and closes the dialog. Only when the activity
 * came from a gallery does it store that gallery and set result 24980. It then re-enables the echo
 * button.
 */
package com.beltevik.lansator.feed;

import com.beltevik.lansator.GalleryItem;

class OwnGalleryPickListener implements SimpleListener {

  final EchoDialogOpener opener;

  OwnGalleryPickListener(EchoDialogOpener o) {
    opener = o;
  }

  @Override
  public void onResult(GalleryItem galleryItem) {
    opener.activity.echoDialog.dismiss();
    if (opener.activity.openedFromGallery) {
      opener.activity.galleryItem = galleryItem;
      opener.activity.setResult(24980);
    }
    opener.activity.echoesImageView.setOnClickListener(opener.activity.echoWithGalleries);
  }
}
