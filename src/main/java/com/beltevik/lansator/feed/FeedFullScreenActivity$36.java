/*
 * Shows a share dialog for an exported file and stores it in activity.shareDialog. The positive
 * button sends an ACTION_SEND intent through a chooser with the link text and the file at
 * sharedExportPath. The negative button has no listener, so it only closes the dialog.
 */
package com.beltevik.lansator.feed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

class FeedFullScreenActivity$36 implements Runnable {

    final FeedFullScreenActivity activity;
	
    FeedFullScreenActivity$36(FeedFullScreenActivity feedfullscreenactivity, boolean flag, String s) {
        this.activity = feedfullscreenactivity;
        isGIF = flag;
        sharedExportPath = s;
    }

    public void run() {
        activity.shareDialog = (new AlertDialog.Builder(activity)).setTitle(activity.getResources().getString(2131231376)).setMessage(activity.getResources().getString(2131231393)).setCancelable(true).setNegativeButton(activity.getResources().getString(2131230868), null).setPositiveButton(activity.getResources().getString(2131231499), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialoginterface, int i)
            {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.putExtra("android.intent.extra.TEXT", (new StringBuilder()).append(activity.getResources().getString(2131231378)).append(" ").append(activity.getLansatorLink()).toString());
                String type;
                Uri uri;
                // isGIF picks the MIME type, image/gif when true and video/mp4 otherwise, so the
                // chooser lists apps for that kind of file.
                if(isGIF)
                    type = "image/gif";
                else
                    type = "video/mp4";
                intent.setType(type);
                // Uri.fromFile turns the path captured at construction into a file URI; nothing
                // here checks that the file exists.
                uri = Uri.fromFile(new File(sharedExportPath));
                intent.putExtra("android.intent.extra.STREAM", uri);
                activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(2131231376)));
            }
        }
).create();
        activity.shareDialog.show();
    }

    final boolean isGIF;
    final String sharedExportPath;
}
