/*
 * Closes the echo dialog, re-enables the echo button and passes the current lansator to the
 * activity's segueToGallery.
 */
package com.beltevik.lansator.feed;

import android.view.View;

class SegueToGalleryListener implements View.OnClickListener {

  final EchoDialogOpener opener;

  SegueToGalleryListener(EchoDialogOpener o) {
    opener = o;
  }

  @Override
  public void onClick(View v) {
    opener.activity.echoDialog.dismiss();
    opener.activity.echoesImageView.setOnClickListener(opener.activity.echoWithGalleries);
    opener.activity.segueToGallery(opener.activity.lansator);
  }
}
