/*
 * Background task that asks DownloadProcessAgent to raise the first given work item to the highest
 * priority, returning whether that call ended without an exception.
 */
package com.beltevik.lansator.feed;

import android.os.AsyncTask;

import com.beltevik.lansator.DLog;
import com.beltevik.lansator.DownloadProcessAgent;
import com.beltevik.lansator.DpaWorkItem;

/**
 * Task :
 * - Raises the priority of the given download work item to the highest.
 */
public class FeedDeciderNotifyPriorityChange extends AsyncTask<DpaWorkItem,Void,Boolean> {
    private final static String TAG = "FDNotifyPriorityChange";


    private long startTimeMillis = 0;
    public FeedDeciderNotifyPriorityChange() {
    }

    @Override
    protected Boolean doInBackground(DpaWorkItem... dpaWorkItems ) {
       boolean res = true;
        try {
            startTimeMillis = System.currentTimeMillis();

            // Only the first item is used; calling with none throws inside the try and yields
            // false after logging.
            DownloadProcessAgent.getInstance().notifyPriorityChangeToHighest(dpaWorkItems[0]);
        } catch ( Exception ex ) {
            DLog.printErrorWithStackTrace(ex);
            res = false;
        }
        return res;
    }

    @Override
    protected void onPostExecute( Boolean res ) {
        super.onPostExecute(res);
    }
}
