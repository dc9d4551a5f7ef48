/*
 * Toggles the current user's echo on the lansator before the server answers: it flips the flag and
 * count, refreshes the display, then sends the refyuse request, whose error listener flips them
 * back. Example: 5 echoes and not echoed becomes 6 and echoed, and a failed request returns it to
 * 5.
 */
package com.beltevik.lansator.feed;

import android.view.View;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.CountlyEvents;
import com.beltevik.lansator.LansatorDescriptor;

class RefyuseListener implements View.OnClickListener {

  final EchoDialogOpener opener;

  RefyuseListener(EchoDialogOpener o) {
    opener = o;
  }

  @Override
  public void onClick(View v) {
    opener.activity.echoDialog.dismiss();
    opener.activity.echoesImageView.setOnClickListener(opener.activity.echoWithGalleries);
    final LansatorDescriptor lansator = opener.activity.lansator;
    AppController controller = AppController.getInstance();
    // When this returns false, the count and flag stay unchanged and no request is sent.
    if (controller.isLoggedElseDoLogin()) {
      if (lansator.isRefyusedByMe()) {
        lansator.echoes--;
        opener.activity.lansator.setRefyusedByMe(false);
      } else {
        CountlyEvents.registerEcho();
        opener.activity.showEchoPostGuide();
        lansator.echoes++;
        opener.activity.lansator.setRefyusedByMe(true);
      }
      opener.activity.updateEchoes();
      controller.getDataService()
          .refyuse(opener.activity.lansator.lansatorId, new RefyuseResponseListener(this),
              new RefyuseErrorListener(this));
    }
  }
}
