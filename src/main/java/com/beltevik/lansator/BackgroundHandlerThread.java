/*
 * Lazily runs one named background-priority HandlerThread and hands out a Handler bound to its
 * looper. getHandler builds a new thread and handler whenever none exists or the old thread has
 * died. stopHandler quits the thread and clears both fields so the next getHandler starts afresh.
 * Both methods lock on this object, so they never interleave.
 */
package com.beltevik.lansator;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Encapsulates a handler thread for handling background threading
 */
public class BackgroundHandlerThread {
    private HandlerThread handlerThread = null;
    private Handler handler = null;
    private String name = null;

    public BackgroundHandlerThread(String name) {
        this.name = name;
    }

    public Handler getHandler() {

        synchronized (this) {
            if (this.handler == null ||
                    this.handlerThread == null ||
                    !this.handlerThread.isAlive()) {


                //Wait until the looper is properly initialized

                this.handlerThread = new HandlerThread(name, android.os.Process.THREAD_PRIORITY_BACKGROUND);


                handlerThread.start();


                Looper threadLooper = null;
                int counter = 0;
                while (threadLooper == null) {

                    threadLooper = handlerThread.getLooper();

                    if (threadLooper == null) {

                        DLog.w("BackgroundHandlerThread", "Could not get the looper (" + counter++ + ") ... Trying again in 100us");

                        //try again in 100us
                        try {
                            // Sleeps 0 ms plus 100000 ns, i.e. 100 microseconds, before asking for
                            // the looper again. An interrupt is logged and the loop keeps
                            // retrying.
                            Thread.sleep(0, 100000);
                        } catch (InterruptedException e) {
                            DLog.printErrorWithStackTrace(e);
                        }
                    }
                }

                this.handler = new Handler(threadLooper);
            }

            // These checks run only when Java assertions are enabled.
            assert (this.handler != null);
            assert (this.handlerThread != null);
            assert (this.handlerThread.isAlive());


            return this.handler;
        }
    }

    public void stopHandler() {
        synchronized (this) {
            if (handlerThread != null) {
                // quitSafely lets already-due messages finish. Clearing the fields afterwards
                // makes any later getHandler create a new thread instead of reusing the quitting
                // one.
                handlerThread.quitSafely();
            }
            handlerThread = null;
            handler = null;
        }
    }
}
