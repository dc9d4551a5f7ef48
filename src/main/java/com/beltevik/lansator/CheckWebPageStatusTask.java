package com.beltevik.lansator;

import android.os.AsyncTask;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Asynchronous task to check the status of a web page.
 */
public class CheckWebPageStatusTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Volatile because the url is written on the creating thread and read in doInBackground on a
     * worker thread.
     */
    private volatile String url = "";
    private volatile CheckWebPageStatusListener listener = null;

    private final static boolean VERBOSE = false;

    // Receives the result of the web page status check.
    interface CheckWebPageStatusListener {
        void onResult(Boolean result);
    }

    // Constructor
    public CheckWebPageStatusTask(String aUrl, CheckWebPageStatusListener listener) {
        url = aUrl;
        this.listener = listener;
    }

    /**
     * With no listener, the result is computed but never delivered.
     */
    public CheckWebPageStatusTask(String aUrl) {
        url = aUrl;
    }

    // Requests the url in a background thread; true if it answered with status 200.
    @Override
    protected Boolean doInBackground(Void... params) {
        boolean valid = false;
        HttpClient client = new DefaultHttpClient();
        try {
            HttpGet getRequest = new HttpGet(url);
            org.apache.http.HttpResponse response = client.execute(getRequest);
            int status = response.getStatusLine().getStatusCode();
            // Only exactly 200 counts as valid. Any other status, and any exception (bad URL, no
            // network), yields false.
            if(status == 200) {
                valid = true;
            }
        } catch(Exception e) {
            DLog.printErrorWithStackTrace(e);
        } finally {
            client.getConnectionManager().shutdown();
        }
        return valid;
    }

    /**
     * This method is called when the background task completes
     * and notifies the listener, if any.
     *
     * @param result A boolean specifying if the url is valid or not.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        // onPostExecute runs on the UI thread, so the listener may touch views.
        if(listener!= null) {
            listener.onResult(result);
        }
        super.onPostExecute(result);
    }
}
