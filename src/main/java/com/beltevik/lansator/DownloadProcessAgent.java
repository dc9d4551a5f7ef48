package com.beltevik.lansator;

import android.app.Fragment;
import android.content.Context;
import android.text.TextUtils;

import com.beltevik.lansator.CacheManager.CacheEvaluation;
import com.beltevik.lansator.DpaWorkItem.ItemState;
import com.beltevik.lansator.DpaWorkItem.Resolution;
import com.beltevik.lansator.DpaWorkItem.Slice;
import com.beltevik.lansator.DpaWorkItemListener.ErrorCode;
import com.beltevik.lansator.util.Timer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link DownloadProcessAgent} downloads and processes work items. The work items represent fyuses
 * and the slices within them that are being retrieved or need to be retrieved.
 * <p/>
 * Work items are kept in priority ordered download and process queues which are served by a fixed
 * set of {@link DpaWorker} threads. The agent thread itself periodically cleans up the cache when
 * it has changed and restarts work items whose download or processing takes too long.
 */
public class DownloadProcessAgent extends Thread {
  public static final boolean VERBOSE = false;
  public static final boolean PROFILE = false;
  private static volatile DownloadProcessAgent ourInstance = null;
  /**
   * Any thread can write this flag, and the agent thread reads it on each pass.
   */
  private static volatile Boolean cacheHasChanged = false;

  /**
   * Indicates that the agent thread is in a paused state.
   */
  private volatile Boolean isPaused = false;

  /**
   * Used to terminate {@link DownloadProcessAgent}
   */
  private static final Integer terminationLock = 0;  // used for termination lock.
  private boolean terminationRequested = false;

  /**
   * Context used by the agent.
   */
  private Context context = null;

  /**
   * Listener callback.
   */
  public volatile DpaWorkItemListener listener;

  /**
   * The highest priority of any queued work item.
   */
  private int highestPriority = 0;

  /**
   * The maximum number of concurrent downloads.
   */
  private final int MAX_CONCURRENT_DOWNLOADS = 2;

  /**
   * Capacity of the {@link CompressAndWriteTask} queue.
   */
  private final int COMPRESS_QUEUE_SIZE = 2;

  /**
   * Number of worker threads managed by the agent.
   */
  private static final int WORKER_THREAD_COUNT = 3;

  /**
   * Count of downloads currently being performed by workers.
   */
  private final AtomicInteger concurrentDownloads = new AtomicInteger(0);

  /**
   * Work items that have had none of their slices downloaded or that have only part of their slices
   * downloaded.
   */
  private final PriorityBlockingQueue<DpaWorkItem> downloadQueue =
      new PriorityBlockingQueue<DpaWorkItem>(1, dpaComparator());

  /**
   * Work items awaiting processing.
   */
  private final PriorityBlockingQueue<DpaWorkItem> processQueue =
      new PriorityBlockingQueue<DpaWorkItem>(1, dpaComparator());

  /**
   * Pending tasks that compress and write processed slices.
   */
  private final ArrayBlockingQueue<CompressAndWriteTask> compressAndWriteQueue =
      new ArrayBlockingQueue<CompressAndWriteTask>(COMPRESS_QUEUE_SIZE);

  /**
   * Collection of {@link DpaWorker} threads managed by the agent.
   */
  private final List<DpaWorker> workerThreads = Collections.synchronizedList(new ArrayList<DpaWorker>());

  /**
   * Work items that are queued and not yet fully processed, keyed by {@link DpaWorkItem#key()}.
   */
  private final ConcurrentHashMap<String, DpaWorkItem> activeWorkItems = new ConcurrentHashMap<String, DpaWorkItem>();

  /**
   * Collection of suspended work items.
   */
  private final ConcurrentHashMap<String, DpaWorkItem> suspendedWorkItems = new ConcurrentHashMap<String, DpaWorkItem>();

  /**
   * Work items whose slices have all been processed.
   */
  private final ConcurrentHashMap<String, DpaWorkItem> processedWorkItems =
      new ConcurrentHashMap<String, DpaWorkItem>();

  /**
   * Work items actively engaged in downloading work by a worker thread.
   */
  private final ConcurrentHashMap<String, DpaWorkItem> activeDownloads =
      new ConcurrentHashMap<String, DpaWorkItem>();

  /**
   * Work items actively engaged in processing work by a worker thread.
   */
  public final ConcurrentHashMap<String, DpaWorkItem> activeProcessing  = new ConcurrentHashMap<String, DpaWorkItem>();

  /**
   * List of fyuses that should not be evicted from the cache.
   */
  private final List<LansatorDescriptor> fyusesThatShouldNotBeRemoved =
      Collections.synchronizedList(new ArrayList<LansatorDescriptor>());

  /**
   * Pool of image buffers available for processing.
   */
  public RecycledImageBufferPool imageBufferPool = null;

  public CacheManager cacheManager = null;   // Manages the Cache.

  /**
   * Milliseconds per second.
   */
  private final int MILLIS_PER_SECOND = 1000;

  private String listMessage = null;

  /**
   * Timer objects used for profiling function performance.
   */
  private Timer queueWorkItemTimer;
  private Timer queueNew;
  private Timer augmentExisting;
  private Timer getPreexisting;
  private Timer updateFragments;
  private Timer initialize2;
  private Timer addToQueues2;

  private DownloadProcessAgent() {
    queueWorkItemTimer = new Timer("queueWorkItem");
    queueNew = new Timer("queue new work item");
    augmentExisting = new Timer("augment existing work item");
    getPreexisting = new Timer("get preexisting item");
    updateFragments = new Timer("augment update fragment list");
    initialize2 = new Timer("augment initialize item state");
    addToQueues2 = new Timer("augment add work item to queues");

    // The worker threads are started before imageBufferPool and cacheManager are assigned.
    startWorkerThreads();
    imageBufferPool = new RecycledImageBufferPool(16);
    cacheManager = new CacheManager(this);
  }

  /**
   * Adds the work item to the specified collection.
   * <p/>
   * The work item is added only if it does not already exist in the collection.
   *
   * @param itemSet The collection.
   * @param item    The work item to add.
   * @return Whether or not the work item was added.
   */
  private boolean addWorkItem(Map<String, DpaWorkItem> itemSet, DpaWorkItem item) {
    // The first item stored under a key wins. Later items with the same key are ignored and this
    // returns false.
    boolean added = false;
    if (!itemSet.containsKey(item.key())) {
      itemSet.put(item.key(), item);
      added = true;
    }

    return added;
  }

  /**
   * Removes the work item from the active, processed and suspended collections and re-initializes
   * its state from the cache. An item that was in the processed collection is then added to the
   * suspended collection.
   */
  private void assignToQueuesAndSetsAfterCleanup(DpaWorkItem item) {
    // The processed-set lookup result is kept because only formerly processed items are parked as
    // suspended after cleanup.
    removeActiveWorkItem(item);
    DpaWorkItem processedItem = removeProcessedWorkItem(item);
    removeSuspendedWorkItem(item);

    initializeItemState(item);

    if (processedItem != null) {
      addSuspendedWorkItem(item);
    }
  }

  private void augmentExistingWorkItem(DpaWorkItem existingItem, DpaWorkItem item) {
    boolean found;

    // update the fragment list on the pre existing item.
    for (Fragment frag : item.fragments) {
      found = false;
      // Fragments are matched by reference, so the same Fragment is never attached twice.
      for (Iterator<Fragment> iter = existingItem.fragments.iterator(); iter.hasNext(); ) {
        Fragment f2 = iter.next();
        if (f2 == frag) {
          found = true;
          break;
        }
      }

      if (!found) {
        existingItem.fragments.add(frag);
      }
    }

    // The slice mask is replaced by the newest request rather than merged with the old one.
    existingItem.sliceMask = item.sliceMask;
    // current download / processing state
    initializeItemState(existingItem);

    if (item.priority() != existingItem.priority()) {
      boolean wasInDownloadQueue = downloadQueue.remove(existingItem);
      boolean wasInProcessQueue = processQueue.remove(existingItem);
      existingItem.notifyPriorityChange(item.priority());
      if (wasInDownloadQueue) {
        downloadQueue.add(existingItem);
      }
      if (wasInProcessQueue) {
        processQueue.add(existingItem);
      }
    }

    // Taking a suspended item out of the suspended set also clears its flag.
    // addWorkItemToQueuesAndSets then queues it instead of parking it again.
    if (existingItem.isSuspended) {
      removeSuspendedWorkItem(existingItem);
    } else {
      removeActiveWorkItem(existingItem);
      removeProcessedWorkItem(existingItem);
    }

    // The item was removed from every set first, so it is re-added to the one set that matches its
    // freshly evaluated state.
    addWorkItemToQueuesAndSets(existingItem);
  }

  /**
   * Cancels all items in the specified collection, detaching the Fragment objects specified in
   * {@code fragments}, and removes canceled fyuses from the cache.
   *
   * @param itemSet   The collection.
   * @param fragments The fragments to detach, or {@code null} for all.
   */
  private void cancelAllItemsFromCollection(Map<String, DpaWorkItem> itemSet, List<Fragment> fragments) {
    // Entries may be removed while iterating, so a key can map to null by the time it is read.
    for (String key : itemSet.keySet()) {
      DpaWorkItem item = getWorkItem(itemSet, key);
      if (item != null) {
        cancelWorkItem(item, fragments, true);
      }
    }
  }

  /**
   * Cancels active downloading for a {@link DpaWorkItem}, removes it from the active downloads and
   * releases its download slot.
   *
   * @param item The work item.
   */
  private void cancelDownload(DpaWorkItem item) {
    for (Slice slice : item.slices) {
      if (slice.request != null) {
        // The request is nulled after cancelling, so a later cancel of the same item does not
        // cancel it twice.
        slice.request.cancel();
        slice.request = null;
      }
    }

    if (item.dpaWorkerDownload != null) {
      item.dpaWorkerDownload.cancelWorkItem(item);
    }

    // The item leaves activeDownloads and gives back its download slot.
    removeActiveDownload(item);
    downloadIsFinished(item);
  }

  /**
   * Cancels active processing for the work item, detaches it from pending compress and write tasks
   * and removes it from the active processing collection.
   *
   * @param item The work item.
   */
  private void cancelProcess(DpaWorkItem item) {
    if (item.dpaWorkerProcess != null) {
      // Cancel the work which should cause the processor to give up the work item.
      item.dpaWorkerProcess.cancelWorkItem(item);
    }

    // Queued tasks stay in the queue, but their item is set to null. They must treat a null item
    // as having nothing to write. The queue holds at most COMPRESS_QUEUE_SIZE tasks, that is 2.
    Iterator<CompressAndWriteTask> iter = compressAndWriteQueue.iterator();
    while (iter.hasNext()) {
      CompressAndWriteTask task = iter.next();
      if (task.item == item) {
        task.item = null;
      }
    }

    removeActiveProcess(item);
  }

  /**
   * Detaches the specified {@link Fragment} objects from the work item. When no fragments remain,
   * the download and processing are canceled and the item is removed from every queue and set.
   *
   * @param item                  The item to cancel.
   * @param fragments             The fragments to detach, or {@code null} for all.
   * @param removeLansatorFromOnDisk Should the Lansator be removed from diskCache.
   */
  private void cancelWorkItem(DpaWorkItem item, List<Fragment> fragments, boolean removeLansatorFromOnDisk) {
    // sliceItem also synchronizes on this. The lock is re-entrant, so initializeItemState can be
    // called while it is held.
    synchronized (this) {
      if (fragments == null) {
        item.fragments.clear();
      } else {
        for (Fragment frag : fragments) {
          item.fragments.remove(frag);
        }
      }

      // The item is torn down only when its last fragment is gone. Detaching some fragments leaves
      // the download and processing running for the others.
      if (item.fragments.size() == 0) {
        downloadQueue.remove(item);
        processQueue.remove(item);

        if (activeDownloads.containsKey(item.key())) {
          cancelDownload(item);
        }

        if (activeProcessing.containsKey(item.key())) {
          cancelProcess(item);
        }

        // Worker references are cleared before initializeItemState. Otherwise sliceItem would
        // still mark slices as DOWNLOADING or PROCESSING.
        item.dpaWorkerProcess = null;
        item.dpaWorkerDownload = null;

        removeActiveWorkItem(item);
        removeProcessedWorkItem(item);
        removeSuspendedWorkItem(item);

        if (removeLansatorFromOnDisk) {
          cacheManager.removeLansatorFromCache(item.lansator.lansatorId);
        }

        // reinitialize item state because its fragments are now exhausted.
        initializeItemState(item);
      }
    }
  }

  /**
   * timestamp of last active problem check. Used to validate that threads are not stuck.
   */
  private long lastActiveProblemCheckNS = 0;
  private static final long NANOS_PER_SECOND = 1000000000L;
  private static final int LONG_DOWNLOAD_SECONDS = 60;
  private static final int LONG_PROCESS_SECONDS = 240;
  private static final String TAG = "DownloadProcessAgent";

  /**
   * At most every five seconds, cancels and requeues work items whose download or processing has
   * been running for too long.
   */
  private void checkForActiveProblems() {
    long now = System.nanoTime();
    long delta = now - lastActiveProblemCheckNS;

    // NANOS_PER_SECOND is a long, so these products are computed in long arithmetic. For example 5
    // * 1e9 = 5e9 ns, 60 * 1e9 = 6e10 ns and 240 * 1e9 = 2.4e11 ns, none of which would fit in an
    // int.
    if (delta >= (NANOS_PER_SECOND * 5)) {
      lastActiveProblemCheckNS = now;

      for (DpaWorkItem item : activeDownloads.values()) {
        if (item.downloadElapsedTimer.elapsedTime() > (LONG_DOWNLOAD_SECONDS * NANOS_PER_SECOND)) {

          // Passing null fragments detaches every fragment, so the stuck item is fully cancelled
          // and its lansator is removed from disk. It is then queued again from scratch with its
          // state re-evaluated from the now emptier cache.
          cancelWorkItem(item, null, true);
          queueWorkItem(item);
        }
      }

      for (DpaWorkItem item : activeProcessing.values()) {
        if (item.processElapsedTimer.elapsedTime() > (LONG_PROCESS_SECONDS * NANOS_PER_SECOND)) {
          cancelWorkItem(item, null, true);

          queueWorkItem(item);
        }
      }
    }
  }

  /**
   * Stops the worker threads when the agent thread exits.
   */
  private void cleanup() {
    stopWorkerThreads();
  }

  /**
   * Returns whether or not this collection contains a work item for the specified composite key
   * string.
   *
   * @param itemSet The collection.
   * @param key     The composite key string.
   * @return Whether or not there is a work item present in the collection.
   */
  private boolean containsWorkItem(Map<String, DpaWorkItem> itemSet, String key) {
    return (itemSet.containsKey(key));
  }

  /**
   * Looks up the work item for the specified lansator, resolution and z-stack flag in the active,
   * processed and suspended collections and adds every match to {@code list}.
   *
   * @param fid      The lansator id.
   * @param res      The resolution.
   * @param isZStack Work item representing a z-stack.
   * @param list     The list to add found items to.
   */
  private void findWorkItem(String fid, DpaWorkItem.Resolution res, boolean isZStack, List<DpaWorkItem> list) {
    String key = DpaWorkItem.key(fid, res, isZStack);

    DpaWorkItem aitem = getWorkItem(activeWorkItems, key);
    DpaWorkItem pitem = getWorkItem(processedWorkItems, key);
    DpaWorkItem sitem = getWorkItem(suspendedWorkItems, key);

    if (aitem != null) {
      list.add(aitem);
    }

    if (pitem != null) {
      list.add(pitem);
    }

    if (sitem != null) {
      list.add(sitem);
    }
  }

  /**
   * Returns the singleton instance, creating and starting the agent thread on first use.
   */
  public static DownloadProcessAgent getInstance(){
    // This is double-checked locking on a volatile field, so only one agent is ever created and
    // started. Its constructor also starts the worker threads.
    if ( ourInstance == null ){
      synchronized(DownloadProcessAgent.class){

        if ( ourInstance == null ) {
          ourInstance = new DownloadProcessAgent();
          ourInstance.setName(TAG);
          ourInstance.start();
        }
      }
    }

    return ourInstance;
  }

  /**
   * Returns the work item for the specified composite key string.
   *
   * @param itemSet The collection.
   * @param key     The composite key string.
   * @return {@code null} if there is no work item in the collection.
   */
  private DpaWorkItem getWorkItem(Map<String, DpaWorkItem> itemSet, String key) {
    return itemSet.get(key);
  }

  private void pauseWorkerThreads() {
    for (DpaWorker w : workerThreads) {
      w.pauseWorker();
    }

    // wait until every worker has reached its paused state.
    boolean workersPaused = false;
    // Polls every 1 ms until every worker reports haveReachedPausedState. It blocks for as long as
    // any worker has not paused.
    while (!workersPaused) {
      workersPaused = true;

      for (DpaWorker w : workerThreads) {
        // The non-short-circuit & still visits every worker, but a single false keeps the result
        // false.
        workersPaused = workersPaused & w.haveReachedPausedState;
      }

      if (!workersPaused) {
        try {
          sleep(1);
        } catch (final InterruptedException e) {
          DLog.printErrorWithStackTrace(e);
        }
      }
    }
  }

  /**
   * Returns the item in the active work items collection that has the same key as {@code item}.
   *
   * @param item The item of interest.
   * @return The matching item, or {@code null} if there is none.
   */
  private DpaWorkItem preexistingActiveWorkItem(DpaWorkItem item) {
    return getWorkItem(activeWorkItems, item.key());
  }

  /**
   * Returns the item in the processed work items collection that has the same key as {@code item}.
   *
   * @param item The item of interest.
   * @return The matching item, or {@code null} if there is none.
   */
  private DpaWorkItem preexistingProcessedWorkItem(DpaWorkItem item) {
    return getWorkItem(processedWorkItems, item.key());
  }

  /**
   * Returns the item in the suspended work items collection that has the same key as {@code item}.
   *
   * @param item The item of interest.
   * @return The matching item, or {@code null} if there is none.
   */
  private DpaWorkItem preexistingSuspendeddWorkItem(DpaWorkItem item) {
    return getWorkItem(suspendedWorkItems, item.key());
  }

  /**
   * Returns an item with the same key as the specified one from the active, processed or suspended
   * collection, checked in that order.
   *
   * @param item The item to check.
   * @return The matching item, or {@code null} if there is none.
   */
  private DpaWorkItem preexistingWorkItem(DpaWorkItem item) {
    DpaWorkItem equiv = null;

    equiv = preexistingActiveWorkItem(item);
    if (equiv == null) {
      equiv = preexistingProcessedWorkItem(item);
      if (equiv == null) {
        equiv = preexistingSuspendeddWorkItem(item);
        if (equiv == null) {
          equiv = null;
        }
      }
    }

    return equiv;
  }

  /**
   * Places all work items from a collection into a priority queue and uses the sorted result to
   * build an array of lansator cache directories, highest priority first.
   *
   * @return The directories, or {@code null} if the collection is empty.
   */
  private File[] prioritySortedItemDirectories(Map<String, DpaWorkItem> itemSet) {
    // An empty collection yields null, and removeFiles treats null as nothing to remove.
    File[] files = null;
    PriorityBlockingQueue<DpaWorkItem> queue = new PriorityBlockingQueue<DpaWorkItem>(1, dpaComparator());
    for (String key : itemSet.keySet()) {
      DpaWorkItem item = itemSet.get(key);
      if (item != null) {
        queue.add(item);
      }
    }

    if (queue.size() > 0) {
      files = new File[queue.size()];
      int i = 0;
      while (queue.size() > 0) {
        try {
          DpaWorkItem item = queue.take();
          files[i++] = new File(item.lansator.pathToCache());
        } catch (InterruptedException e) {
          DLog.printErrorWithStackTrace(e);
          break;
        }
      }
    }

    return files;
  }

  private void purgeCache(boolean onlyRemoveStaleFyuses) {
    long requested;

    final CacheManager cm = cacheManager;
    if (cm != null && cm.isInitialized) {
      requested = cacheManager.getCacheCapacityBytes();
      // Capacity is set to zero so cleanUp evicts everything it is allowed to. The original
      // capacity is then restored.
      cacheManager.setCacheCapacityBytes(0, onlyRemoveStaleFyuses);
      cacheManager.cleanUp(onlyRemoveStaleFyuses);
      // restore the previous capacity.
      cacheManager.setCacheCapacityBytes(requested);
    }
  }

  /**
   * Resets the retry count of a newly queued work item, initializes its state from the cache and
   * adds it to the queues and sets.
   *
   * @param item The newly queued work item.
   */
  private void queueNewWorkItem(DpaWorkItem item) {
    // A newly queued item starts with zero processing retries.
    item.abortProcessingRetries = 0;

    initializeItemState(item);
    addWorkItemToQueuesAndSets(item);
  }

  /**
   * Removes lansator directories from the cache, starting at the end of {@code files}, for as long as
   * the cache is too big.
   *
   * @param files The files to remove.
   * @return Work items that were taken out of the download or process queue.
   */
  private ArrayList<DpaWorkItem> removeFiles(File[] files) {
    int i = 0;
    boolean didCleanup = false;
    ArrayList<DpaWorkItem> itemsToCancel = new ArrayList<DpaWorkItem>();

    if (files != null) {
      // files is sorted highest priority first, so walking from the end evicts the lowest priority
      // fyuses first. The loop stops as soon as the cache is no longer too big.
      for (i = (files.length - 1); (cacheManager.cacheIsTooBig()) && (i >= 0); --i) {
        didCleanup = false;

        File fd = files[i];
        // The cache directory name is used as the lansator id. Every work item found shares the same
        // lansator, so the first one supplies the descriptor.
        List<DpaWorkItem> items = workItems(fd.getName());
        if (items.size() > 0) {
          didCleanup = tryToRemoveLansator(items.get(0).lansator, fd, items);

          if (didCleanup) {
            // remove the lansator's work items from the queues.
            for (DpaWorkItem item : items) {
              boolean removedFromDownloadQueue = downloadQueue.remove(item);
              boolean removedFromProcessQueue = processQueue.remove(item);

              // Only items actually taken out of a queue are returned. The caller is left to
              // cancel them.
              if (removedFromDownloadQueue || removedFromProcessQueue) {
                itemsToCancel.add(item);
              }
            }
          }
        }

        // After the directory is gone, each item's state is re-evaluated from the cache. Items
        // that were processed move to the suspended set, and the rest are dropped from every set.
        if (didCleanup) {
          cacheManager.removeLansatorFromCache(files[i]);

          for (DpaWorkItem item : items) {
            assignToQueuesAndSetsAfterCleanup(item);
          }
        }
      }
    }

    return itemsToCancel;
  }

  /**
   * Removes fyuses of the work items contained in {@code itemSet} from the cache.
   *
   * @param itemSet Collection containing work items corresponding to Lansator objects to be removed
   *                from cache.
   */
  private ArrayList<DpaWorkItem> removeFyusesInCollection(Map<String, DpaWorkItem> itemSet) {
    return removeFiles(this.prioritySortedItemDirectories(itemSet));
  }

  /**
   * Removes the specified work item from the set.
   *
   * @param itemSet The collection.
   * @param item    The work item.
   * @return The actual work item instance that was removed or null if it does not exist.
   */
  private DpaWorkItem removeWorkItem(Map<String, DpaWorkItem> itemSet, DpaWorkItem item) {
    return removeWorkItem(itemSet, item.key());
  }

  /**
   * Removes the specified work item from the set.
   *
   * @param itemSet The collection.
   * @param key     The key of the work item.
   * @return The actual work item instance that was removed or null if it does not exist.
   */
  private DpaWorkItem removeWorkItem(Map<String, DpaWorkItem> itemSet, String key) {
    return itemSet.remove(key);
  }

  /**
   * Removes the work item from the suspended collection and queues it again.
   *
   * @param item Work item to re-enqueue.
   */
  private void resumeWorkItem(DpaWorkItem item) {
    removeSuspendedWorkItem(item);

    // Adds the work item to the appropriate queues and collections.
    addWorkItemToQueuesAndSets(item);
  }

  /**
   * Resumes all worker threads, starting any that were never started.
   */
  private void resumeWorkerThreads() {
    for (DpaWorker w : workerThreads) {
      if (w.getState() == Thread.State.NEW) {
        w.start();
      }

      w.resumeWorker();
    }
  }

  /**
   * Sets the state of each slice of the work item from the evaluated cache state and the workers
   * assigned to it, then resolves the item state.
   *
   * @param cacheStats The evaluated cache state of the item.
   * @param item       Item to update.
   */
  private synchronized void sliceItem(CacheManager.CacheEvaluation cacheStats, DpaWorkItem item) {
    int i = 0;

    // Indexing assumes item.slices and each cacheStats array hold at least lansator.slices.size()
    // entries.
    for (i = 0; i < item.lansator.slices.size(); ++i) {
      boolean cachediteForcedOrProcessed = false;
      boolean cachediteForced = false;

      if (item.lansator.isLocal) {
        // A local lansator counts a slice as processed if either resolution's images are all present,
        // and as downloaded if its raw slice is present.
        cachediteForcedOrProcessed = cachediteForcedOrProcessed || cacheStats.sawAllHighResolutionImages[i];
        cachediteForcedOrProcessed = cachediteForcedOrProcessed || cacheStats.sawAllLowResolutionImages[i];
        cachediteForced = cachediteForced || cacheStats.sawRawSlice[i];
      } else if (item.resolution == DpaWorkItem.Resolution.LOW) {
        // For a remote low resolution item, only the slice at lowResolutionSliceIndex is
        // evaluated. Other slices keep whatever state they already had.
        if (i != item.lansator.lowResolutionSliceIndex) {
          continue;
        }

        cachediteForcedOrProcessed = cachediteForcedOrProcessed || cacheStats.sawAllLowResolutionImages[i];
        cachediteForced = cachediteForced || cacheStats.sawLowResolutionSlice[i];
      } else {
        cachediteForcedOrProcessed = cachediteForcedOrProcessed || cacheStats.sawAllHighResolutionImages[i];
        cachediteForced = cachediteForced || cacheStats.sawHighResolutionSlice[i];
      }

      Slice slice = item.slices.get(i);
      // State precedence runs processed, then processing, then downloaded, then downloading, then
      // initial. A processed slice in the cache outranks an assigned worker.
      if (cachediteForcedOrProcessed) {
        slice.sliceState = ItemState.PROCESSED;
      } else if (item.dpaWorkerProcess != null) {
        slice.sliceState = ItemState.PROCESSING;
      } else if (cachediteForced) {
        slice.sliceState = ItemState.DOWNLOADED;
      } else if (item.dpaWorkerDownload != null) {
        slice.sliceState = ItemState.DOWNLOADING;
      } else {
        slice.sliceState = ItemState.INITIAL;
      }
    }

    item.resolveItemState();
  }

  private void startWorkerThreads() {
    for (int i = 0; i < WORKER_THREAD_COUNT; ++i) {
      DpaWorker worker = new DpaWorker();
      workerThreads.add(worker);
      worker.start();
    }
  }

  private void stopWorkerThreads() {
    for (final DpaWorker worker : workerThreads) {
      worker.terminate();
    }
  }

  /**
   * Returns whether the specified work item is currently in the active work items set. This method
   * does <strong>not</strong> consider whether or not the item is in the suspended set or in any
   * other list or set.
   *
   * @param item The item of interest.
   * @return Whether or not the item exists in the active work items set.
   */
  private boolean workItemIsActive(DpaWorkItem item) {
    return workItemIsActive(item.key());
  }

  /**
   * Determines whether or not the active work items set contains the key.
   *
   * @param key Key of a work item to find.
   * @return Whether or not the active work items set contains the key.
   */
  private boolean workItemIsActive(String key) {
    return containsWorkItem(activeWorkItems, key);
  }

  /**
   * Adds the work item to the set of work items that are currently being downloaded.
   *
   * @param item The item to add.
   */
  public void addActiveDownload(DpaWorkItem item) {
    addWorkItem(activeDownloads, item);
  }

  /**
   * Adds the work item to the set of work items that are currently being processed.
   *
   * @param item The item to add.
   */
  public void addActiveProcess(DpaWorkItem item) {
    addWorkItem(activeProcessing, item);
  }

  /**
   * Adds the specified work item to the active work items collection. The work item is added only if
   * the item does not already exist in the collection as determined by comparison of
   * {@link DpaWorkItem#key()} method invocations.
   *
   * @param item The item to add.
   */
  public void addActiveWorkItem(DpaWorkItem item) {
    addWorkItem(activeWorkItems, item);
  }

  /**
   * Adds the specified work item to the processed items collection. The work item is added only if
   * the item does not already exist in the collection.
   *
   * @param item The item to add.
   */
  public void addProcessedWorkItem(DpaWorkItem item) {
    addWorkItem(processedWorkItems, item);
  }

  /**
   * Adds the specified work item to the collection of suspended work items and marks it suspended.
   * The work item is added only if the item does not already exist in the collection as determined
   * by comparison of {@link DpaWorkItem#key()} method invocations.
   *
   * @param item The item to add.
   */
  public void addSuspendedWorkItem(DpaWorkItem item) {
    // The suspended flag is set only when the item was newly added. An item with the same key
    // already present leaves the new instance's flag untouched.
    if (addWorkItem(suspendedWorkItems, item)) {
      item.isSuspended = true;
    }
  }

  /**
   * Adds a work item to the queues and sets that match its state. Suspended items go to the
   * suspended collection; otherwise the item is queued for download and/or processing as needed and
   * placed in the processed or the active collection.
   *
   * @param item Work item to add
   */
  public void addWorkItemToQueuesAndSets(DpaWorkItem item) {
    if (item.isSuspended) {
      addSuspendedWorkItem(item);
    } else {
      if (item.isActiveDownloading()) {
        if (!downloadQueue.contains(item)) {
          downloadQueue.add(item);
        }
      }

      // Listener callbacks run on the calling thread. A DOWNLOADED item triggers
      // onDownloadComplete every time it passes through here, including when it is requeued.
      if (item.itemState == ItemState.DOWNLOADED) {
        if (listener != null) {
          listener.onDownloadComplete(item);
        }
      }

      if (item.isAwaitingProcessing()) {
        if (!processQueue.contains(item)) {
          processQueue.add(item);
        }
      }

      // An item ends up in exactly one of the processed or active sets, never both.
      if (item.itemState == ItemState.PROCESSED) {
        addProcessedWorkItem(item);

        if (listener != null) {
          listener.onProcessingComplete(item);
        }
      } else {
        addActiveWorkItem(item);
      }
    }
  }

  /**
   * Cancels all active, processed and suspended work items.
   */
  public void cancelAllItems() {
    // All fragments are detached and each cancelled lansator is removed from disk. cancelWorkItems,
    // by contrast, keeps fyuses on disk.
    cancelAllItemsFromCollection(activeWorkItems, null);
    cancelAllItemsFromCollection(processedWorkItems, null);
    cancelAllItemsFromCollection(suspendedWorkItems, null);
  }

  /**
   * Calls {@link #cancelWorkItem(DpaWorkItem, List, boolean)} with a value of {@code null} for the
   * fragments list.
   *
   * @param items The list of items to cancel.
   */
  public void cancelWorkItems(List<DpaWorkItem> items) {
    cancelWorkItems(items, null);
  }

  /**
   * Calls {@link #cancelWorkItem(DpaWorkItem, List, boolean)}.
   *
   * @param items     The list of items to cancel.
   * @param fragments The fragments of interest.
   */
  public void cancelWorkItems(List<DpaWorkItem> items, List<Fragment> fragments) {
    for (DpaWorkItem item : items) {
      cancelWorkItem(item, fragments, false);
    }
  }

  /**
   * Returns the queue of pending compress and write tasks.
   */
  public ArrayBlockingQueue<CompressAndWriteTask> compressAndWriteQueue() {
    return compressAndWriteQueue;
  }

  /**
   * Registers that a download has finished, releasing its download slot.
   */
  public void downloadIsFinished(DpaWorkItem item) {
    // The count is never decremented below zero, so releasing a slot that was never taken has no
    // effect.
    int current;
    while ((current = concurrentDownloads.get()) > 0) {
      if (concurrentDownloads.compareAndSet(current, current - 1)) {
        break;
      }
    }
  }

  /**
   * Returns the download queue, ordered from highest to lowest priority.
   *
   * @return : Allows mutation of of the queue.
   */
  public PriorityBlockingQueue<DpaWorkItem> downloadQueue() {
    return downloadQueue;
  }

  /**
   * Return the comparator required to correctly order {@link DpaWorkItem}.
   *
   * @return the comparator required to correctly order {@link DpaWorkItem}.
   */
  public Comparator<DpaWorkItem> dpaComparator() {
    // The result is 1 when lhs has the lower priority, so the queue head is the highest priority
    // item. Equal priorities compare as 0 and leave their relative order unspecified. contains and
    // remove on the queues use equals, not this comparator.
    return new Comparator<DpaWorkItem>() {
      @Override
      public int compare(DpaWorkItem lhs, DpaWorkItem rhs) {
        int result = 0;

        // higher priority evaluates earlier in queue
        if (lhs.priority() < rhs.priority()) {
          result = 1;
        } else if (lhs.priority() > rhs.priority()) {
          result = -1;
        }

        return result;
      }
    };
  }

  /**
   * Iterating a PriorityBlockingQueue does not visit elements in priority order, so this listing
   * is unsorted.
   */
  public String dumpQueue(PriorityBlockingQueue<DpaWorkItem> q, String name) {
    String msg = name + " queue: ";
    for (DpaWorkItem i : q) {
      msg += i + " ";
    }

    return msg;
  }

  public void dumpQueues(String name) {
    String msg = name + "\n";
    msg += dumpQueue(downloadQueue, "download") + "\n";
    msg += dumpQueue(processQueue, "process ");

    DLog.i(TAG,  msg );
  }

  public boolean fileIsInExcludedDirectory(File f) {
    boolean isInException = false;
    // Matching is by absolute path prefix, and a null directory is skipped.
    if (((IOHelper.getLogDirectory() != null) && (f.getAbsolutePath().startsWith(IOHelper.getLogDirectory())))
        || ((IOHelper.getLansatorDirectory() != null) && (f.getAbsolutePath().startsWith(IOHelper.getLansatorDirectory())))) {
      isInException = true;
    }

    return isInException;
  }

  /**
   * Retrieves the Context used by the agent.
   *
   * @return The context.
   */
  public Context getContext() {
    return context;
  }

  /**
   * Returns the highest priority of any queued work item.
   *
   * @return The highest priority.
   */
  public int getHighestPriority() {
    return highestPriority;
  }

  /**
   * Returns the {@link DpaWorkItemListener} callback for event notification.
   *
   * @return Listener callback or {@code null} if not set.
   */
  public DpaWorkItemListener getListener() {
    return listener;
  }

  /**
   * Initializes the work item state from the current cache state.
   *
   * @param item The item to initialize.
   */
  public void initializeItemState(DpaWorkItem item) {
    CacheEvaluation stats = cacheManager.evaluateCacheState(item);

    sliceItem(stats, item);
  }

  /**
   * Changes the priority of the work item. An active item is re-inserted into the queues it is in
   * so that they stay ordered; any other item is queued again.
   *
   * @param item     The item.
   * @param priority New priority.
   */
  public void notifyPriorityChange(DpaWorkItem item, int priority) {
    // highestPriority only ever grows, even when an item is lowered. For example, with
    // highestPriority 7, notifyPriorityChangeToHighest sets the item to 8.
    highestPriority = Math.max(highestPriority, priority);

    if (workItemIsActive(item)) {
      boolean needsDownload = downloadQueue.contains(item);
      boolean needsProcess = processQueue.contains(item);

      // PriorityBlockingQueue does not reorder an element whose priority changes in place. The
      // item is therefore taken out before the change and re-added afterwards, only to the queues
      // it was already in.
      if (needsDownload) {
        downloadQueue.remove(item);
      }

      if (needsProcess) {
        processQueue.remove(item);
      }

      // propagate priority change on to item.
      item.notifyPriorityChange(priority);

      if (needsDownload) {
        downloadQueue.add(item);
      }

      if (needsProcess) {
        processQueue.add(item);
      }
    } else {
      // propagate priority change
      item.notifyPriorityChange(priority);

      // re-queue this item.
      queueWorkItem(item);
    }
  }

  /**
   * Changes the priority of the work item to one greater than the current {@link #highestPriority}.
   *
   * @param item The item.
   */
  public void notifyPriorityChangeToHighest(DpaWorkItem item) {
    notifyPriorityChange(item, highestPriority + 1);
  }

  /**
   * Tests whether or not a download may be started and, if so, takes a download slot.
   *
   * @return Whether or not the download can be started.
   */
  public boolean okToStartDownload() {
    boolean ok = false;

    // The caller that gets true holds one of MAX_CONCURRENT_DOWNLOADS slots, for example at most 2
    // at once. It must give the slot back through downloadIsFinished.
    int current;
    while ((current = concurrentDownloads.get()) < MAX_CONCURRENT_DOWNLOADS) {
      if (concurrentDownloads.compareAndSet(current, current + 1)) {
        ok = true;
        break;
      }
    }

    return ok;
  }

  public void pauseAgent() {
    if (!isPaused) {
      // The caller is blocked until all workers have paused.
      synchronized (isPaused) {
        isPaused = true;
        // blocks until all worker threads have paused.
        pauseWorkerThreads();
      }
    }
  }

  /**
   * Returns the process queue, ordered from highest to lowest priority.
   *
   * @return : Allows mutation of of the queue.
   */
  public PriorityBlockingQueue<DpaWorkItem> processQueue() {
    return processQueue;
  }

  /**
   * Purges the cache, removing only stale fyuses.
   */
  public void purgeCacheConditionally() {
    purgeCache(true);
  }

  /**
   * Purges the cache.
   */
  public void purgeCacheUnconditionally() {
    purgeCache(false);
  }

  /**
   * Queues the specified lansator work item so that the lansator can be downloaded and processed.
   * Items without preview dimensions (low resolution) or with an empty slice mask are reported to
   * the listener as invalid. If an item with the same key already exists, that item is updated
   * instead.
   *
   * @param item The item to queue.
   */
  public void queueWorkItem(DpaWorkItem item) {
    // A low resolution item needs preview width and height of at least 1. A zero slice mask
    // requests no slices. Both cases are reported to the listener and never queued.
    if ((item.resolution == Resolution.LOW) && ((item.lansator.previewHeight < 1) || (item.lansator.previewWidth < 1))) {
      String error = "invalidating " + item + " because no preview dimensions";
      if (listener != null) {
        listener.onError(item, ErrorCode.INVALID_ITEM, error);
      }

      return;
    }

    if (item.sliceMask == 0) {
      String error = "invalidating " + item + " because slice mask is zero";
      if (listener != null) {
        listener.onError(item, ErrorCode.INVALID_ITEM, error);
      }

      return;
    }

    // A newly queued item is never parked as suspended. An existing item keeps its own flag until
    // augmentExistingWorkItem handles it.
    item.isSuspended = false;

    highestPriority = Math.max(highestPriority, item.priority());

    // Items are deduplicated by key across the active, processed and suspended sets. Only a brand
    // new item marks its lansator active in the cache.
    DpaWorkItem equivItem = preexistingWorkItem(item);
    if (equivItem == null) {
      cacheManager.markActive(item.lansator.lansatorId);
      queueNewWorkItem(item);
    } else {
      augmentExistingWorkItem(equivItem, item);
    }
  }

  /**
   * Calls {@link #queueWorkItem(DpaWorkItem)} on each item contained in {@code items}.
   *
   * @param items The items.
   */
  public void queueWorkItems(List<DpaWorkItem> items) {
    for (DpaWorkItem item : items) {
      queueWorkItem(item);
    }
  }

  /**
   * Removes the specified work item from the downloading work items set.
   *
   * @param item Work item to remove.
   */
  public DpaWorkItem removeActiveDownload(DpaWorkItem item) {
    return removeWorkItem(activeDownloads, item);
  }

  /**
   * Removes fyuses of active work items from the cache while the cache is too big.
   *
   * @return Work items that were taken out of the download or process queue.
   */
  public ArrayList<DpaWorkItem> removeActiveFyuses() {
    return removeFyusesInCollection(activeWorkItems);
  }

  /**
   * Removes the specified work item from the processing work items set.
   *
   * @param item Work item to remove.
   */
  public DpaWorkItem removeActiveProcess(DpaWorkItem item) {
    return removeWorkItem(activeProcessing, item);
  }

  /**
   * Removes the specified work item from the active work items set.
   *
   * @param item Work item to remove.
   */
  public DpaWorkItem removeActiveWorkItem(DpaWorkItem item) {
    return removeWorkItem(activeWorkItems, item);
  }

  /**
   * Removes fyuses of processed work items from the cache while the cache is too big.
   *
   * @return Work items that were taken out of the download or process queue.
   */
  public ArrayList<DpaWorkItem> removeProcessedFyuses() {
    return removeFyusesInCollection(processedWorkItems);
  }

  /**
   * Removes the specified work item from the processed work items set.
   *
   * @param item Work item to remove.
   */
  public DpaWorkItem removeProcessedWorkItem(DpaWorkItem item) {
    return removeWorkItem(processedWorkItems, item);
  }

  /**
   * Removes fyuses of suspended work items from the cache while the cache is too big.
   *
   * @return Work items that were taken out of the download or process queue.
   */
  public ArrayList<DpaWorkItem> removeSuspendedFyuses() {
    return removeFyusesInCollection(suspendedWorkItems);
  }

  /**
   * Removes the specified work item from the suspended work items set and clears its suspended
   * flag.
   *
   * @param item Work item to remove.
   * @return The removed item, or {@code null} if it was not suspended.
   */
  public DpaWorkItem removeSuspendedWorkItem(DpaWorkItem item) {
    DpaWorkItem removedItem = removeWorkItem(suspendedWorkItems, item);
    // The flag is cleared only when the item was really in the suspended set.
    if (removedItem != null) {
      removedItem.isSuspended = false;
    }

    return removedItem;
  }

  /**
   * Resumes the agent from its paused state and resumes the worker threads.
   */
  public void resumeAgent() {
    if (isPaused) {
      synchronized (this) {
        isPaused = false;
        // notify wakes the agent thread waiting in run.
        notify();
        resumeWorkerThreads();
      }
    }
  }

  /**
   * Requests to resume all suspended work items.
   */
  public void resumeAllItems() {
    // Resuming removes the entry being iterated, which is allowed on a ConcurrentHashMap key set.
    for (String key : suspendedWorkItems.keySet()) {
      DpaWorkItem item = getWorkItem(suspendedWorkItems, key);
      if (item != null) {
        resumeWorkItem(item);
      }
    }
  }

  /**
   * Calls {@link #resumeWorkItem(DpaWorkItem)} for each item contained in {@code items}.
   *
   * @param items Work items to resume.
   */
  public void resumeWorkItems(List<DpaWorkItem> items) {
    for (DpaWorkItem item : items) {
      resumeWorkItem(item);
    }
  }

  @Override
  public void run() {
    boolean done = false;
    while (!done) {
      // Termination and pause are checked under terminationLock on every pass. A paused agent
      // waits on its own monitor until resumeAgent calls notify, then loops back to check
      // termination again before doing any work.
      synchronized (terminationLock) {
        if (terminationRequested) {
          cleanup();
          done = true;
          continue;
        }

        if (isPaused) {
          try {
            synchronized (this) {
              while (isPaused) {
                wait();
              }
            }
          } catch (InterruptedException e) {
            done = true;
            continue;
          }
          continue;
        }

      }

      // perform work.
      if (cacheHasChanged) {
        // cleanup cache if needed.
        if (cacheManager.cleanUp(true)) {
          // The changed flag is cleared only when cleanUp reports success. A cleanup that returns
          // false is retried on the next pass, about one second later.
          setCacheHasChanged(false);
        }
      }

      checkForActiveProblems();
      try {
        // This one-second sleep sets the pace of cache cleanup. checkForActiveProblems limits
        // itself further to one real check every five seconds.
        sleep(1 * MILLIS_PER_SECOND);
      } catch (InterruptedException e) {
        done = true;
      }
    }
  }

  /**
   * Records whether the cache has changed, so the agent thread cleans it up on its next pass.
   *
   * @param wasChanged Whether or not the cache was changed
   */
  public void setCacheHasChanged(boolean wasChanged) {
    cacheHasChanged = wasChanged;
  }

  /**
   * Sets the context used by the agent.
   *
   * @param c The context.
   */
  public void setContext(Context c) {
    context = c;
  }

  /**
   * Replaces the list of fyuses that must not be removed from the cache.
   *
   * @param exceptionList List of lansator descriptors that should not be removed
   */
  public void setExceptionList(List<LansatorDescriptor> exceptionList) {
    // The exception list is replaced rather than merged.
    fyusesThatShouldNotBeRemoved.clear();
    fyusesThatShouldNotBeRemoved.addAll(exceptionList);
  }

  /**
   * Sets the listener callback.
   *
   * @param listener Listener object.
   */
  public void setListener(DpaWorkItemListener listener) {
    this.listener = listener;
  }

  /**
   * Suspends all active and processed work items.
   */
  public void suspendAllItems() {
    // The Integer.MAX_VALUE threshold catches every item whose priority is below it. Suspended
    // items are not touched.
    SuspendItemsBelowPriorityFromCollection(activeWorkItems, null, Integer.MAX_VALUE);
    SuspendItemsBelowPriorityFromCollection(processedWorkItems, null, Integer.MAX_VALUE);
  }

  private void SuspendItemsBelowPriorityFromCollection(Map<String, DpaWorkItem> itemSet,
                                                       List<Fragment> fragmentsByCompare, int priorityCompare) {
    for (String key : itemSet.keySet()) {
      DpaWorkItem item = getWorkItem(itemSet, key);
      // Only items with strictly lower priority than priorityCompare are suspended.
      if ((item != null) && (item.priority() < priorityCompare)) {
        suspendWorkItem(item, fragmentsByCompare);
      }
    }
  }

  /**
   * Invokes {@link #cancelWorkItem(DpaWorkItem, List, boolean)} with the given fragments and then
   * calls {@link #addSuspendedWorkItem(DpaWorkItem)}.
   *
   * @param item               The item to suspend.
   * @param fragmentsByCompare The fragments to detach, or {@code null} for all.
   */
  public void suspendWorkItem(DpaWorkItem item, List<Fragment> fragmentsByCompare) {
    // The lansator stays on disk. The item is added to the suspended set even when some fragments are
    // still attached.
    cancelWorkItem(item, fragmentsByCompare, false);
    addSuspendedWorkItem(item);
  }

  /**
   * Calls {@link #suspendWorkItem(DpaWorkItem, List)} with a value of {@code null} for the
   * fragments.
   *
   * @param items Work items to suspend.
   */
  public void suspendWorkItems(List<DpaWorkItem> items) {
    suspendWorkItems(items, null);
  }

  /**
   * Calls {@link #suspendWorkItem(DpaWorkItem, List)} on each item contained in {@code items}.
   *
   * @param items Work items to suspend.
   */
  public void suspendWorkItems(List<DpaWorkItem> items, List<Fragment> fragmentsByCompare) {
    for (DpaWorkItem item : items) {
      suspendWorkItem(item, fragmentsByCompare);
    }
  }

  /**
   * Empty all work items collections and queues.
   */
  public void test_clearQueuesAndSets() {
    // Only the queues and sets are emptied. Workers and their current items are not cancelled.
    DLog.d(TAG, "test_clearQueuesAndSets");

    downloadQueue.clear();
    processQueue.clear();
    activeDownloads.clear();
    activeProcessing.clear();
    activeWorkItems.clear();
    processedWorkItems.clear();
    suspendedWorkItems.clear();
  }

  /**
   * Decides whether a lansator may be removed from the cache. It may not if its file is in an excluded
   * directory, if it is on the exception list, or if any of its work items is being downloaded or
   * processed.
   *
   * @param descriptor Descriptor of the lansator.
   * @param f          The lansator's cache directory.
   * @param workItems  Work items of the lansator.
   * @return Whether or not the lansator may be removed.
   */
  public boolean tryToRemoveLansator(LansatorDescriptor descriptor, File f, List<DpaWorkItem> workItems) {
    boolean okToRemove = true;

    // Removal is refused if the directory is under the log or lansator directory, or if the lansator is
    // on the exception list. It is also refused if any of its items is in activeDownloads or
    // activeProcessing.
    okToRemove = okToRemove && (!fileIsInExcludedDirectory(f));

    if (okToRemove) {
      boolean behavingExternalIt = false;

      if (fyusesThatShouldNotBeRemoved != null) {
        behavingExternalIt = fyusesThatShouldNotBeRemoved.contains(descriptor);
      }

      boolean activeWork = false;
      if (!behavingExternalIt) {
        for (DpaWorkItem item : workItems) {
          activeWork = activeWork || activeDownloads.containsKey(item.key());
          activeWork = activeWork || activeProcessing.containsKey(item.key());
        }
      }

      okToRemove = okToRemove && (!behavingExternalIt);
      okToRemove = okToRemove && (!activeWork);
    }

    return okToRemove;
  }

  /**
   * Adds the lansator to the exception list if it is not already on it.
   *
   * @param fd Descriptor of the lansator.
   */
  public void updateExceptionList(LansatorDescriptor fd) {
    if (!fyusesThatShouldNotBeRemoved.contains(fd)) {
      fyusesThatShouldNotBeRemoved.add(fd);
    }
  }

  /**
   * Returns all work items of the specified lansator in the active, processed and suspended
   * collections, for low and high resolution, with and without z-stack.
   *
   * @param fid The lansator id.
   * @return The found work items; empty if {@code fid} is empty.
   */
  public List<DpaWorkItem> workItems(String fid) {
    // findWorkItem can add up to three items per key, one from each set. The result can therefore
    // hold several instances for the same resolution.
    LinkedList<DpaWorkItem> items = new LinkedList<DpaWorkItem>();

    if (!TextUtils.isEmpty(fid)) {
      findWorkItem(fid, Resolution.LOW, false, items);
      findWorkItem(fid, Resolution.HIGH, false, items);
      findWorkItem(fid, Resolution.LOW, true, items);
      findWorkItem(fid, Resolution.HIGH, true, items);
    }

    return items;
  }

  /**
   * Check if all the workerThreads that we expect to be present are actually present and running
   *
   * @return true only if the expected number of workers exist, all are alive and all are runnable.
   */
  public boolean workersAreHealthy() {
    if (workerThreads.size() != WORKER_THREAD_COUNT) {
      return false;
    }

    for (DpaWorker worker : workerThreads) {
      // Only RUNNABLE counts as healthy, so a worker that is alive but blocked or waiting makes
      // this return false.
      if (!worker.isAlive() || (worker.getState() != Thread.State.RUNNABLE)) {
        return false;
      }
    }

    return true;
  }
}
