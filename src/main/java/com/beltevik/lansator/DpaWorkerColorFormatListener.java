/*
 * Handles the JSON reply to a color format query. When the reply's "msg" is 0 and an image buffer
 * was supplied, it Base64-encodes the buffer's whole backing array into an "image" field and
 * queues a request to urlString. That request gets the worker's upload response and error
 * listeners, with the color format passed along as a string. Other msg values are only logged when
 * VERBOSE, a null response does nothing, and any exception is logged and swallowed.
 */
package com.beltevik.lansator;

import android.media.MediaFormat;
import android.util.Base64;

import com.android.volley.Response;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.volley.cJsonObjectRequest;

import java.nio.ByteBuffer;

import org.json.JSONObject;

// the color format response listener
class DpaWorkerColorFormatListener implements Response.Listener<JSONObject> {
  final DpaWorker worker;
  final ByteBuffer image;
  final MediaFormat colorFormat;
  final String urlString;

  DpaWorkerColorFormatListener(DpaWorker worker, ByteBuffer image, MediaFormat colorFormat, String urlString) {
    this.worker = worker;
    this.image = image;
    this.colorFormat = colorFormat;
    this.urlString = urlString;
  }

  @Override
    public void onResponse(JSONObject response) {
    if (response != null) {
      try {
        // getInt throws JSONException when "msg" is absent or not numeric; the outer catch logs
        // it.
        int msg = response.getInt("msg");

        if (msg == 0) {
          if (image != null) {
            // if an image is present upload it to our servlet
            JSONObject jsonObj = new JSONObject();
            try {
              // array() covers the whole backing array, not just up to limit(); a buffer without
              // an accessible array throws here and lands in the inner catch.
              jsonObj.put("image", Base64.encodeToString(image.array(), Base64.DEFAULT));
              // The integer format becomes its decimal text, e.g. 21 gives "21"; if the format
              // lacks the key, the exception skips queuing the request.
              String colorFormatString = Integer.toString(colorFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT));
              if (DpaWorker.VERBOSE) {
                DLog.i(worker.TAG, "colorFormatQueryListener, uploading bitmapImage size " + image.limit());
              }
              cJsonObjectRequest jsonObjReq = 
                new cJsonObjectRequest(2, 
                                       // upload to our tool...
                                       urlString, 
                                       jsonObj, 
                                       worker.uploadImageResponseListener(colorFormatString), worker.uploadImageErrorListener());

              // Adding request to request queue
              AppController.getInstance().addToRequestQueue(jsonObjReq);

            } catch (Exception e) {
              DLog.e(worker.TAG, e.getMessage());
              DLog.printErrorWithStackTrace(e);
            }
          }
        } else {
          if (DpaWorker.VERBOSE) {
            DLog.i(worker.TAG, "colorFormatQueryListener msg = " + msg);
          }
        }

      } catch (Exception e) {
        DLog.e(worker.TAG, e.getMessage());
        DLog.printErrorWithStackTrace(e);
      }
    }
  }
}
