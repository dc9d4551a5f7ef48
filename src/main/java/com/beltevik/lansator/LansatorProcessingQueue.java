/*
 * Starts a daemon worker thread in the constructor, and that thread takes WorkUnits from a
 * blocking queue that holds one unit. It runs each unit's Runnable on a new thread of its own, so
 * units run at the same time and the worker never waits for one to finish. Because the queue holds
 * one unit, a second put blocks and offer fails until the worker has taken the waiting unit.
 */
package com.beltevik.lansator;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * This class implements a processing queue for fyuses.
 */
public class LansatorProcessingQueue {

    /**
     * Single unit of work in the queue.
     */
    public static class WorkUnit {
        /**
         * The id is used here only in log messages.
         */
        String lansatorId = "";
        Runnable runnable = null;
    }

    public BlockingQueue<WorkUnit> queue = new LinkedBlockingDeque<WorkUnit>(1);
    static boolean VERBOSE = false;
    private final static String TAG = "FPQ";
    boolean mRunning = true;

    private Thread workerThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (mRunning) {
                try {
                    if (VERBOSE) DLog.d(TAG, "FPQ waiting to take unit.");
                    WorkUnit unit = queue.take();
                    if (VERBOSE) DLog.d(TAG, "FPQ took a unit with lansatorId: " + unit.lansatorId);
                    Thread unitThread = new Thread(unit.runnable);
                    // Unit threads are non-daemon, so a running unit keeps the process alive; the
                    // worker itself is a daemon and does not.
                    unitThread.setDaemon(false);
                    unitThread.start();
                } catch (InterruptedException e) {
                    // An interrupt is logged and the loop goes on while mRunning is true.
                    DLog.printErrorWithStackTrace(e);
                }
            }
        }
    });

    public LansatorProcessingQueue() {
        if (VERBOSE) DLog.d(TAG, "Starting worker thread...");
        workerThread.setDaemon(true);
        workerThread.start();
    }

}
