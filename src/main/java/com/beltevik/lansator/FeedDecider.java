/*
 * Singleton that sits between feed screens and the DownloadProcessAgent: it queues work items,
 * changes their priorities and suspends or resumes them, posting many of these agent calls to one
 * background handler so that they run in posting order. It also registers a listener on the agent
 * that turns progress and completion callbacks into events on the app event bus, reusing one
 * shared progress event object while the previous post has been consumed. Static fields track the
 * current fullscreen lansator, a bit mask of its downloaded slices and their total high-resolution
 * byte length. goToFullscreenWithItem resets these fields, and slice-complete callbacks add to
 * them.
 */
package com.beltevik.lansator;

import android.app.Fragment;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.TextView;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.events.EventCommon;
import com.beltevik.lansator.events.EventDownloadComplete;
import com.beltevik.lansator.events.EventDownloadSliceComplete;
import com.beltevik.lansator.events.EventDownloadSliceProgress;
import com.beltevik.lansator.events.EventLansatorRemoved;
import com.beltevik.lansator.events.EventProcessSliceProgress;
import com.beltevik.lansator.events.EventProcessingComplete;
import com.beltevik.lansator.events.EventProcessingSliceComplete;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class FeedDecider {
    static final int maxDisplayedInTable = 60;
    /**
     * Extra priority drop given to non-visible lansators in displayPrioritiesTable.
     */
    static final int highlight = 4;
    static final String TAG = FeedDecider.class.getSimpleName();
    private static final boolean VERBOSE = false;
    /**
     * Shared progress event objects that are refilled and posted again once the previous post has
     * been consumed.
     */
    static EventDownloadSliceProgress eventDownloadSliceProgress;
    static EventProcessSliceProgress eventProcessSliceProgress;
    /**
     * Volatile so that a thread reading it without the lock sees a fully created instance.
     */
    private static volatile FeedDecider mInstance = null;
    private static LansatorDescriptor fullScreenLansator;
    /**
     * Bit n is set once slice n of the fullscreen lansator has finished downloading.
     */
    private static int downloadedMask = 0;
    private static long downloadBytesComplete = 0;

    private BackgroundHandlerThread backgroundHandlerThread;
    private TextView debugView = null;

    /**
     * Colors only the newly appended text, spanning from the old length to the new one. The cast
     * throws ClassCastException if the TextView's text is not Spannable.
     */
    public static void appendColoredText(TextView tv, String text, int color) {
        int start = tv.getText().length();
        tv.append(text);
        int end = tv.getText().length();

        Spannable spannableText = (Spannable) tv.getText();
        spannableText.setSpan(new ForegroundColorSpan(color), start, end, 0);
    }

    private void create() {
        DLog.i(TAG, "creating new FeedDecider on thread " + android.os.Process.myTid());

        backgroundHandlerThread = new BackgroundHandlerThread(TAG);
        boolean isLocal = false;
        // ORs isLocal over every active processing item, so a single local lansator is enough to
        // skip registering the listener.
        for (String k : Dpa().activeProcessing.keySet()) {
            isLocal |= Dpa().activeProcessing.get(k).lansator.isLocal;
        }
        if (!isLocal) Dpa().setListener(dpaListener());
    }

    private DpaWorkItemListener dpaListener() {
        return new DpaWorkItemListener() {
            @Override
            public void onProcessingComplete(DpaWorkItem workItem) {
                postEvent(new EventProcessingComplete(workItem));
                if (workItem.itemState == DpaWorkItem.ItemState.PROCESSED) {
                }
            }

            @Override
            public void onProcessingSliceStarted(DpaWorkItem workItem, int sliceIndex) {

            }

            @Override
            public void onProcessingSliceProgressWithImage(DpaWorkItem workItem, int sliceIndex, int progress, LansatorImage image) {

            }

            @Override
            public void onProcessingSliceProgress(DpaWorkItem item, int sliceIndex, int progress) {
                if (item != null) {
                    // reuse the shared event once the previous post has been consumed
                    if (eventProcessSliceProgress == null) {
                        eventProcessSliceProgress = new EventProcessSliceProgress(item, sliceIndex, progress);
                        postEvent(eventProcessSliceProgress);
                    } else if (eventProcessSliceProgress.isEventConsumed()) {
                        eventProcessSliceProgress.update(item, sliceIndex, progress);
                        postEvent(eventProcessSliceProgress);
                    } else {
                        // The shared event is still unconsumed, so a fresh event is posted rather
                        // than overwriting the pending one.
                        postEvent(new EventProcessSliceProgress(item, sliceIndex, progress));
                    }
                }
            }

            @Override
            public void onProcessingSliceComplete(DpaWorkItem item, int sliceIndex) {
                if (item != null) {
                    if (item != null && item.lansator != null && item.lansator.lansatorId != null) {
                        postEvent(new EventProcessingSliceComplete(item.lansator
                                .lansatorId, sliceIndex));
                    }
                }
            }


            @Override
            public void onDownloadSliceStarted(DpaWorkItem workItem, int sliceIndex) {

            }

            @Override
            public void onDownloadSliceProgress(DpaWorkItem item, int sliceIndex, long byteCount) {
                if (item != null) {
                    // reuse the shared event once the previous post has been consumed
                    if (eventDownloadSliceProgress == null) {
                        eventDownloadSliceProgress = new EventDownloadSliceProgress(item, sliceIndex, byteCount);
                        postEvent(eventDownloadSliceProgress);
                    } else if (eventDownloadSliceProgress.isEventConsumed()) {
                        eventDownloadSliceProgress.update(item, sliceIndex, byteCount);
                        postEvent(eventDownloadSliceProgress);
                    } else {
                        postEvent(new EventDownloadSliceProgress(item, sliceIndex, byteCount));
                    }
                }
            }

            @Override
            public void onDownloadSliceComplete(DpaWorkItem workItem, int sliceIndex) {
                // The downloaded mask and byte total track only the fullscreen lansator.
                if (isWorkItemFullscreen(workItem)) setDownloadedSlice(sliceIndex);

                // Events are keyed by lansator id, so items without one post nothing.
                if (workItem != null && workItem.lansator != null && workItem.lansator.lansatorId != null) {
                    postEvent(new EventDownloadSliceComplete(workItem.lansator
                            .lansatorId, sliceIndex));
                }
            }

            @Override
            public void onDownloadComplete(DpaWorkItem workItem) {

                // Only completion of the fullscreen lansator is announced.
                if (isWorkItemFullscreen(workItem)) postEvent(new EventDownloadComplete(workItem));
            }

            @Override
            public void onError(DpaWorkItem workItem, ErrorCode errorCode, String errorMessage) {

            }

            @Override
            public void onWarning(DpaWorkItem workItem, ErrorCode errorCode, String msg) {

            }

            @Override
            public void onLansatorRemoved(String lansatorId, List<DpaWorkItem> workItem) {
                // Subscribers receive the String hashCode of the id, not the id itself.
                EventLansatorRemoved eventLansatorRemoved = new EventLansatorRemoved(lansatorId.hashCode());
                postEvent(eventLansatorRemoved);
            }

        };
    }

    public static FeedDecider getInstance() {
        if (mInstance == null) {
            synchronized (FeedDecider.class) {
                // Checked again under the lock so that two racing callers create only one
                // instance. The listener is registered in create before the instance is published.
                if (mInstance == null) {
                    FeedDecider instance = new FeedDecider();
                    instance.create();
                    mInstance = instance;
                }
            }

        }
        return mInstance;
    }

    final boolean isWorkItemFullscreen(DpaWorkItem workItem) {
        // Compares the descriptors' hashCode fields. workItem.lansator must be non-null.
        return fullScreenLansator != null && fullScreenLansator.hashCode == workItem.lansator.hashCode;
    }

    private static String leadingSpace(int i, int magnitude) {
        // Pads i on the left to the digit width of magnitude: with magnitude 100 (3 places) and i
        // 7 (1 digit) two spaces are added, giving "  7".
        int numberOfPlaces = (int) (Math.log10(magnitude) + 1);
        StringBuffer result = new StringBuffer(numberOfPlaces);
        int numberOfSpaces = numberOfPlaces - (int) (Math.log(i) / Math.log(10)) - 1;
        for (int j = 0; j < numberOfSpaces; j++) result.append(" ");
        result.append(i);
        return result.toString();
    }

    final void postEvent(Object event) {
        // Marks EventCommon events consumed as soon as the bus post returns; the progress
        // callbacks read this flag to decide whether a shared event may be refilled.
        AppController.eventBus.post(event);
        if (event instanceof EventCommon) {
            ((EventCommon) event).consumeEvent();
        }
    }

    private void postToHandlerThread(Runnable run) {
        // Runnables posted to the same Handler run one at a time in posting order, which orders
        // the suspend before the queue in goToFullscreenWithItem.
        backgroundHandlerThread.getHandler().post(run);
    }

    static void setDownloadedSlice(int slice) {
        // Bit n marks slice n, so slices 0 and 3 give mask 9. Java uses only the low 5 bits of the
        // shift count, so slice 32 would set bit 0 again. fullScreenLansator must already be set.
        downloadedMask |= (1 << slice);
        // The mask OR is idempotent, but the bytes are added again if a slice is reported twice.
        downloadBytesComplete += fullScreenLansator.slices.get(slice).highResolutionLength;
    }
    DownloadProcessAgent Dpa() {
        return DownloadProcessAgent.getInstance();
    }

    public void checkAndFallbackToHighRes(DpaWorkItem item) {
        // Lansators without a low-resolution slice are switched to high resolution, and their mask
        // is narrowed to the thumbnail slice alone.
        if (item.lansator.doesntHaveLowResolutionSlice) {
            item.resolution = DpaWorkItem.Resolution.HIGH;
            item.sliceMask = (1 << item.lansator.getMagic().getThumbSlice());
        }
    }

    public void closeFragment(ArrayList<LansatorDescriptor> lansatorToRemove) {
        // The copy is taken on the calling thread, so later changes to the caller's list do not
        // affect the suspension run.
        final List<LansatorDescriptor> copiedFyuses =
                new ArrayList<LansatorDescriptor>(lansatorToRemove);
        if (copiedFyuses.size() > 0) {
            postToHandlerThread(new Runnable() {
                @Override
                public void run() {
                    List<DpaWorkItem> relevantWorkItems = new ArrayList<>();

                    // look for the corresponding work items
                    for (LansatorDescriptor lansator : copiedFyuses) {
                        // Gathers every work item of each lansator so that all of them are
                        // suspended in a single agent call.
                        List<DpaWorkItem> workItems = DownloadProcessAgent
                                .getInstance().workItems(lansator.lansatorId);
                        if (workItems.size() > 0) {
                            relevantWorkItems.addAll(workItems);
                        }
                    }
                    if (relevantWorkItems.size() > 0) {
                        Dpa().suspendWorkItems(relevantWorkItems);
                    }
                }
            });
        }
    }

    /**
     * Items before the first visible lansator are left alone. The first visible one goes to highest.
     * Later visible ones drop one step per position, and non-visible ones drop a further
     * highlight. With highest=100 and the first visible at position 3, a visible item at 5 gets 98
     * and a non-visible item at 6 gets 93.
     */
    public void displayPrioritiesTable(
            final List<LansatorDescriptor> fullLansatorList, final List<Integer> visibleFyuses)
            throws ConcurrentModificationException {

        postToHandlerThread(new Runnable() {
            @Override
            public void run() {

                // Read once per run, so every step in one pass counts down from the same value.
                int highestPriority = Dpa().getHighestPriority();
                int visiblePriority = 0;
                int added = 0;
                boolean visibleFound = false;
                List<LansatorDescriptor> fullLansatorListCopy = new ArrayList<LansatorDescriptor>
                        (fullLansatorList);
                for (LansatorDescriptor lansator : fullLansatorListCopy) {
                    // 1-based position in the list, counting every lansator whether visible or
                    // not.
                    added++;

                    // Matches the descriptor's hashCode field against the visible list.
                    boolean isVisible = visibleFyuses.contains(lansator.hashCode);
                    List<DpaWorkItem> workItems = Dpa().workItems(lansator.lansatorId);
                    // Only the first work item of each lansator is re-prioritized.
                    DpaWorkItem workItem = workItems.size() > 0 ? workItems.get(0) :
                            null;

                    if (isVisible) {
                        if (!visibleFound) {
                            if (workItem != null)
                                Dpa().notifyPriorityChangeToHighest(workItem);
                            visiblePriority = added;
                            visibleFound = true;
                        } else {
                            if (workItem != null)
                                Dpa().notifyPriorityChange(workItem,
                                        highestPriority - (added - visiblePriority));
                        }
                        if (workItem == null) {
                            Log.d(TAG, "Visible but no work item, queue it up: " +
                                    lansator.lansatorId);
                            // A visible lansator with no work item is queued one step above the
                            // current highest priority.
                            queueLansatorDescriptor(lansator, null, 1);
                        }
                    } else {
                        // Non-visible lansators before the first visible one get no priority
                        // change.
                        if (visibleFound) {
                            if (workItem != null)
                                Dpa().notifyPriorityChange(workItem, highestPriority -
                                        highlight - (added - visiblePriority));
                        }
                    }
                }

            }
        });

    }

    public void downloadHighResAfterLow(LansatorDescriptor lansator) {
        if (lansator != null) {
            int priority = Dpa().getHighestPriority();
            // A new high-resolution item is created at the current highest priority, whether or
            // not the lansator already has work items.
            DpaWorkItem newItem =
                    new DpaWorkItem(lansator, priority, DpaWorkItem.Resolution.HIGH);
            queueWorkItem(newItem);
        }
    }

    public long getDownloadBytesComplete() {
        return downloadBytesComplete;
    }

    public void goToFullscreenWithItem(LansatorDescriptor lansator,
                                       DpaWorkItem.Resolution desiredResolution) {
        if (lansator != null) {

            // Static, so the fullscreen choice is shared through the singleton and checked by
            // isWorkItemFullscreen on later callbacks.
            fullScreenLansator = lansator;
            // Reset before queueing, so mask and byte totals count only the new fullscreen lansator.
            downloadedMask = 0;
            downloadBytesComplete = 0;
            int priority = Dpa().getHighestPriority();
            DpaWorkItem item = new DpaWorkItem(lansator, priority,
                    desiredResolution == null ? DpaWorkItem.Resolution.HIGH :
                            desiredResolution);
            // Other items are suspended on the handler thread, after the work already pending
            // there. The new item reaches the agent next, through the same thread.
            postToHandlerThread(new Runnable() {
                @Override
                public void run() {
                    Dpa().suspendAllItems();
                }
            });
            queueWorkItem(item);

        }
    }

    public void notifyPriorityChangeToHighest(final DpaWorkItem item) {
        // Null items are ignored; the change itself happens on the handler thread.
        if (item != null) {
            postToHandlerThread(new Runnable() {
                @Override
                public void run() {
                    long nowSec = System.currentTimeMillis();
                    Dpa().notifyPriorityChangeToHighest(item);
                }
            });
        }
    }

    public void putAppIntoBackground() {
        // Pauses the agent on the calling thread, then stops the background handler.
        Dpa().pauseAgent();
        if (backgroundHandlerThread != null) {
            backgroundHandlerThread.stopHandler();
        }
    }

    public DpaWorkItem queueLansatorDescriptor(final LansatorDescriptor desc, Fragment fr, int priorityBoost) {
        // A null desc gives a null id for the lookup, but when no item is found the new item reads
        // desc's feed resolution, so desc must then be non-null.
        String lansatorId = (desc == null) ? null : desc.lansatorId;

        List<DpaWorkItem> items = DownloadProcessAgent.getInstance().workItems(lansatorId);
        DpaWorkItem workItem = items.size() > 0 ? items.get(0) : null;
        if (workItem == null) {

            // A boost below 1 is raised to 1, so a new item always lands above the current highest
            // priority: highest 50 with boost 0 gives 51.
            int priority = DownloadProcessAgent.getInstance()
                    .getHighestPriority() + Math.max(priorityBoost, 1);
            workItem = new DpaWorkItem(desc, priority, desc.getFeedResolution());
            workItem.addFragment(fr);
            // Clears every slice and then selects only the thumbnail slice before queueing.
            workItem.maskNoSlices();
            workItem.maskSlice(workItem.lansator.getMagic().getThumbSlice());
            queueWorkItem(workItem);
        }
        // An existing item is returned unchanged, and fr and priorityBoost are ignored for it.
        return workItem;
    }

    public void queueWorkItem(final DpaWorkItem item) {
        postToHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (item != null) {
                    // Queued on the handler thread, so it follows any suspend or priority work
                    // posted earlier.
                    DownloadProcessAgent.getInstance().queueWorkItem(item);
                }
            }
        });
    }

    public void queueWorkItems(final ArrayList<DpaWorkItem> itemList) {
        postToHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (itemList != null) {
                    // All items go to the agent in list order within one handler run.
                    for (DpaWorkItem item : itemList) {
                        DownloadProcessAgent.getInstance().queueWorkItem(item);
                    }
                }
            }
        });

    }

    public void setDebugView(TextView dView) {
        debugView = dView;
    }

    public void setExceptionList(List<LansatorDescriptor> bundleFyuses) {
        // Passed straight to the agent on the calling thread, not through the handler.
        DownloadProcessAgent.getInstance().setExceptionList(bundleFyuses);
    }

    public void tabActivityStart() {
        postToHandlerThread(new Runnable() {
            @Override
            public void run() {
                // Resumes on the handler thread, after any work already posted there.
                DownloadProcessAgent.getInstance().resumeAgent();
            }
        });
    }

}
