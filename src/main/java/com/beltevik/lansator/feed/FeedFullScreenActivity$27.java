/*
 * Runs one export of the activity's current lansator through the shared DownloadProcessAgent. It
 * holds a wake lock, freezes the viewer and codec, and suspends other agent work. It then queues a
 * single work item while a temporary listener stands in for the agent's own. The first terminal
 * callback for any item restores the saved listener, reports to checkAndProcess and releases the
 * lock.
 */
package com.beltevik.lansator.feed;

import android.os.PowerManager;

import com.beltevik.lansator.DLog;
import com.beltevik.lansator.DownloadProcessAgent;
import com.beltevik.lansator.DpaWorkItem;
import com.beltevik.lansator.DpaWorkItem$Resolution;
import com.beltevik.lansator.DpaWorkItemListener;
import com.beltevik.lansator.DpaWorkItemListener$ErrorCode;
import com.beltevik.lansator.LansatorImage;

import java.util.List;

class FeedFullScreenActivity$27 implements Runnable {

    final FeedFullScreenActivity activity;

    FeedFullScreenActivity$27(FeedFullScreenActivity feedfullscreenactivity, boolean flag) {
        this.activity = feedfullscreenactivity;
        isGif = flag;
    }

    /**
     * Runs one HIGH resolution export of the current lansator. isGif is only passed through to
     * checkAndProcess.
     */
    public void run() {
        PowerManager powermanager = (PowerManager)activity.getSystemService("power");
        // Level 1 is PowerManager.PARTIAL_WAKE_LOCK, which keeps the CPU running while the screen
        // may turn off. The lock has no timeout and is released only in the three terminal
        // callbacks below.
        final PowerManager.WakeLock lock = powermanager.newWakeLock(1, "MyWakelockTag");
        lock.acquire();
        DLog.d("TAG", (new StringBuilder()).append("WakeLock held: ").append(lock.isHeld()).toString());
        activity.mIsExporting = true;
        activity.hideNavigation();
        // The viewer is optional. When it is present, swipes and motion are turned off so the
        // shown lansator can't change during the export.
        if(activity.mParent != null && activity.mParent.getLansatorViewer() != null)
        {
            activity.mParent.getLansatorViewer().setSwipesEnabled(false);
            activity.mParent.getLansatorViewer().setMotionEnabled(false);
        }
        activity.setCodecBusy(true);
        String lansatorId = activity.lansator.lansatorId;
        DownloadProcessAgent downloadprocessagent = DownloadProcessAgent.getInstance();
        downloadprocessagent.suspendAllItems();
        // The current listener is kept as a final local for the temporary listener to restore, and
        // is also copied into mOldListener on the activity.
        final DpaWorkItemListener listener = DownloadProcessAgent.getInstance().getListener();
        activity.mOldListener = listener;
        DpaWorkItem dpaworkitem = new DpaWorkItem(activity.lansator, 0, DpaWorkItem$Resolution.HIGH);
        final DpaWorkItem workItem = dpaworkitem;
        activity.mExportItem = workItem;
        // The agent is resumed after the other items are suspended and before the listener swap
        // and the queueing.
        DownloadProcessAgent.getInstance().resumeAgent();
        // temporary listener for the export item; restores the previous listener when done
        DownloadProcessAgent.getInstance().setListener(new DpaWorkItemListener() {

                // The download and slice progress callbacks do nothing; only the terminal
                // callbacks and onWarning act.
                public void onDownloadComplete(DpaWorkItem item)
                {
                }

                public void onDownloadSliceComplete(DpaWorkItem item, int i)
                {
                }

                public void onDownloadSliceProgress(DpaWorkItem item, int i, long l)
                {
                }

                public void onDownloadSliceStarted(DpaWorkItem item, int i)
                {
                }

                public void onError(DpaWorkItem item, DpaWorkItemListener$ErrorCode errorCode, String message)
                {
                    DLog.d("videoExport", (new StringBuilder()).append("Failed processing lansator ").append(item.lansator.lansatorId).toString());
                    // Each terminal callback restores the previous listener before calling
                    // checkAndProcess, and it releases the lock last.
                    DownloadProcessAgent.getInstance().setListener(listener);
                    activity.checkAndProcess(item.lansator, false, isGif);
                    lock.release();
                }

                public void onLansatorRemoved(String message, List<DpaWorkItem> list)
                {
                    DownloadProcessAgent.getInstance().setListener(listener);
                    // The removed list is ignored, and the activity's current lansator is reported
                    // as not exported.
                    activity.checkAndProcess(activity.lansator, false, isGif);
                    lock.release();
                }

                public void onProcessingComplete(DpaWorkItem item)
                {
                    DownloadProcessAgent.getInstance().setListener(listener);
                    // Success is reported only when the completed item's key matches the export
                    // item's key. A completion for any other item counts as failure, and the
                    // temporary listener is removed either way.
                    if(workItem.key().equals(item.key()))
                    {
                        activity.checkAndProcess(item.lansator, true, isGif);
                    } else
                    {
                        activity.checkAndProcess(item.lansator, false, isGif);
                    }
                    lock.release();
                }

                public void onProcessingSliceComplete(DpaWorkItem item, int i)
                {
                }

                public void onProcessingSliceProgress(DpaWorkItem item, int i, int j)
                {
                }

                public void onProcessingSliceProgressWithImage(DpaWorkItem item, int i, int j, LansatorImage fyuseimage)
                {
                }

                public void onProcessingSliceStarted(DpaWorkItem item, int i)
                {
                }

                public void onWarning(DpaWorkItem item, DpaWorkItemListener$ErrorCode errorCode, String message)
                {
                    // Warnings only log; the temporary listener and the wake lock both stay in
                    // place.
                    DLog.d("videoExport", (new StringBuilder()).append("warning processing lansator ").append(item.lansator.lansatorId).toString());
                }
            });
        // This is set before queueWorkItem so the flag is already on the item when the agent
        // receives it.
        workItem.overrideUseRGBAProcessingPath = true;
        DownloadProcessAgent.getInstance().queueWorkItem(workItem);
    }

    final boolean isGif;
}
