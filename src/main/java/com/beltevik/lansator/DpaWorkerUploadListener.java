/*
 * Handles the server reply to an image upload. A success value of 1 records colorFormatString in
 * the app's preferences through AppController and logs it; any other value is logged as an error.
 * A null reply does nothing, and a reply without an integer "success" field ends the method
 * without logging.
 */
package com.beltevik.lansator;

import com.android.volley.Response;
import com.beltevik.lansator.AppController;

import org.json.JSONException;
import org.json.JSONObject;

// the upload response listener
class DpaWorkerUploadListener implements Response.Listener<JSONObject> {
  final DpaWorker worker;
  final String colorFormatString;

  DpaWorkerUploadListener(DpaWorker worker, String colorFormatString) {
    this.worker = worker;
    this.colorFormatString = colorFormatString;
  }
    
  @Override
    public void onResponse(JSONObject response) {        
    try {
      if (response != null) {
        int success = response.getInt("success");

        if (success == 1) {
          AppController.getInstance().appendUniquelyToUploadedColorFormatsInPreferences(colorFormatString);
          DLog.i(worker.TAG, "successfully uploaded an bitmapImage with unknown color format " + colorFormatString + " to the server");
        } else {
          DLog.e(worker.TAG, "uploadImageResponseListener, success = " + success);                      
        }
      }
    } catch (JSONException e) {

    }
  }
}
