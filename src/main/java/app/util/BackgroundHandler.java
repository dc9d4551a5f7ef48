/*
 * Lazily starts one background-priority HandlerThread and hands out a Handler bound to its looper.
 * Both are recreated when the thread has died or stopThread has cleared them. Both methods lock on
 * the instance, so concurrent callers share a single thread.
 */
package app.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import app.feed2.AppLog;

/**
 * Helper class to remove boilerplate code to safely create handler
 */

public class BackgroundHandler {

    public String threadName;
    public int threadPriority = Process.THREAD_PRIORITY_BACKGROUND;
    public HandlerThread thread = null;
    public Handler handler = null;

    public BackgroundHandler(String threadName) {
        this.threadName = threadName;
    }

    public Handler getHandler() {
        synchronized (this) {
            if (handler == null || thread == null || !thread.isAlive()) {
                thread = new HandlerThread(threadName, threadPriority);
                thread.start();

                // Wait for Looper to prepare
                int trials = 0;
                Looper threadLooper = null;

                // Polls until the new thread's looper exists, sleeping 100 µs (0 ms plus 100,000
                // ns) between tries. An interrupt is only logged, and the loop keeps going.
                while (threadLooper == null) {
                    threadLooper = thread.getLooper();

                    if (threadLooper == null) {
                        AppLog.logWarning("BackgroundHandlerThread", "Could not get the looper (" + trials + ") ... Trying again in 100us");
                        trials++;

                        try {
                            Thread.sleep(0, 100000);
                        } catch (InterruptedException e) {
                            AppLog.logException(e);
                        }
                    }
                }

                // Create a handler based on the looper
                handler = new Handler(threadLooper);
            }

            return handler;
        }
    }

    public void stopThread() {
        synchronized (this) {
            if (thread != null) {
                // quitSafely lets messages that are already due run first; the next getHandler
                // call then starts a fresh thread.
                thread.quitSafely();
            }

            thread = null;
            handler = null;
        }
    }
}
