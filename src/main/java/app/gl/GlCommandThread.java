/*
 * Runs OpenGL tasks on one looper thread that owns an EglCore context. start() blocks until run()
 * has built the looper and handler. initialize() then posts an init message, and enqueue() accepts
 * tasks only after it has run, counting each in inFlightCount until it finishes.
 * releaseWithCallback() marks the thread released and posts a release message that waits for that
 * count to reach zero. The message then runs the callback, wakes the caller and releases EGL, and
 * the caller quits the looper; the volatile flags and the lock object carry these handshakes
 * between threads.
 */
package app.gl;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.util.AppUtils;
import app.gl2.EglCore;
import app.util2.StringUtil;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class GlCommandThread extends Thread {

    /**
     * Shared by every instance: each constructor increments it and appends the result to the given
     * name, so threads built from one name still get distinct names.
     */
    public static AtomicInteger threadCounter = new AtomicInteger(0);
    public Looper looper;
    public EglCore eglHelper;
    public volatile boolean initialized;
    public volatile boolean initPending;
    public volatile boolean ready = false;
    public Handler handler;
    /**
     * True from the start of releaseWithCallback until the release message clears it; enqueue
     * refuses work while it is set.
     */
    public volatile boolean released;
    public final Object lock = new Object();
    /**
     * Given back on the GL thread only after a command whose message has arg1 set to 1.
     */
    public final Semaphore slotSemaphore = new Semaphore(1);
    /**
     * Counts accepted tasks not yet finished; both the release message and the release wait check
     * it.
     */
    public AtomicInteger inFlightCount = new AtomicInteger(0);

    /**
     * Returns true only when the task was posted, which needs a live, unreleased, initialized
     * thread with a ready handler; every other state logs a reason and returns false.
     */
    public boolean enqueue(GlCommandTask task) {
        if (!isInterrupted() && !released) {
            if (!initialized) {
                AppUtils.logDebug("OpenGLCommandQueue", "Not yet initialized");
                return false;
            } else if (released) {
                AppUtils.logDebug("OpenGLCommandQueue", "Release was called");
                return false;
            } else if (isInterrupted()) {
                AppUtils.logDebug("OpenGLCommandQueue", "Already interrupted");
                return false;
            } else if (ready) {
                // Incremented before sending, so the count is never zero while an accepted task
                // still sits in the queue.
                inFlightCount.incrementAndGet();
                Message message = Message.obtain(handler, 3);
                message.obj = task;
                handler.sendMessage(message);
                return true;
            } else {
                AppUtils.logDebug("OpenGLCommandQueue", "Handler not active");
                return false;
            }
        } else {
            return false;
        }
    }

    public GlCommandThread(String name, int capacity) {
        super(StringUtil.newBuilder(name).append(threadCounter.incrementAndGet()).toString());
        this.eglHelper = new EglCore(capacity);
    }

    public interface GlCommandTask {
        void execute();
    }

    public void release() {
        releaseWithCallback(null);
    }

    /**
     * Starts the thread on first use; start() blocks until the handler exists, so it is set when
     * the message is built. Calls while init is pending or done do nothing.
     */
    public void initialize(GlCommandTask glCommandTask) {
        if (handler == null) {
            start();
        }
        if (!initPending && !initialized) {
            initPending = true;
            Message message = Message.obtain(handler, 1);
            message.obj = glCommandTask;
            handler.sendMessageAtFrontOfQueue(message);
        }
    }

    /**
     * Rejects new commands, posts the release, then waits for in-flight commands to drain and the
     * release to run before quitting the looper. The callback runs on the GL thread before the EGL
     * teardown. Throws if the thread is already interrupted.
     */
    public void releaseWithCallback(GlCommandTask glCommandTask) {
        if (isInterrupted()) {
            throw new IllegalStateException("Thread was interrupted before pipeline was released");
        }
        // Posting while holding the lock means the GL thread cannot reach its notifyAll until this
        // thread is inside wait, so the wake-up is not lost.
        synchronized (lock) {
            released = true;
            Message message = Message.obtain(handler, 2);
            message.obj = glCommandTask;
            handler.sendMessage(message);
            int count = 0;
            // Waits in 50 ms slices until the GL thread has cleared both initialized and released,
            // or for about 40 slices, roughly two seconds. If the release message runs during the
            // first slice, count is 1 and the second clause fails, ending the loop.
            do {
                try {
                    lock.wait(50);
                    count++;
                } catch (InterruptedException e) {
                    AppUtils.logError("OpenGLCommandQueue", "Interrupted while waiting for pipeline release -> native memory leak");
                }
            } while ((inFlightCount.get() > 0 || released) && (initialized || released) && count <= 40);
            if (count >= 40) {
                AppUtils.logError("OpenGLCommandQueue", "Couldn't release within 2 seconds. Something dead locked it seems?");
            }
            if (inFlightCount.get() > 0) {
                AppUtils.logError("OpenGLCommandQueue", "Release done but still contains in flight events. No longer initialized or already destroyed.");
            }
        }
        // The overridden interrupt() quits the looper, so run() returns and the thread ends;
        // enqueue refuses work from then on.
        if (!isInterrupted()) {
            interrupt();
        }
    }

    @Override
    public void interrupt() {
        if (looper != null) {
            looper.quit();
        }
        super.interrupt();
    }

    @Override
    @SuppressLint({"HandlerLeak"})
    public void run() {
        Looper.prepare();
        this.looper = Looper.myLooper();
        this.handler = new Handler() {
            // Message codes: 1 = init EGL context, 2 = release, 3 = run a queued command
            @Override
            public void handleMessage(Message msg) {
                Object object;
                if (msg.what == 1) {
                    eglHelper.createSurface(32, 32);
                    eglHelper.makeCurrent();
                    eglHelper.prepare();
                    AppUtils.logDebug("OpenGLCommandQueue", "INIT_EGL_CONTEXT");
                    try {
                        object = msg.obj;
                        if (object instanceof GlCommandTask) {
                            ((GlCommandTask) object).execute();
                        }
                    } finally {
                        // In finally, so a throwing init task still marks the thread initialized;
                        // the exception still reaches the looper.
                        initialized = true;
                        initPending = false;
                    }
                } else if (msg.what == 3) {
                    try {
                        object = msg.obj;
                        if (object instanceof GlCommandTask) {
                            ((GlCommandTask) object).execute();
                        }
                    } finally {
                        if (msg.arg1 == 1) {
                            slotSemaphore.release();
                        }
                        // In finally, so a failing task still counts down; otherwise the release
                        // message would keep waiting for it.
                        inFlightCount.decrementAndGet();
                    }
                } else if (msg.what == 2) {
                    // While tasks are counted, the message sleeps 10 ms and re-posts itself with
                    // the same callback, retrying until the count is zero.
                    if (inFlightCount.get() > 0) {
                        AppUtils.logDebug("OpenGLCommandQueue", StringUtil.newBuilder("In flight events still ").append(GlCommandThread.this.inFlightCount.get()).toString());
                        try {
                            sleep(10);
                            Message message = Message.obtain(handler, 2);
                            message.obj = msg.obj;
                            handler.sendMessageAtFrontOfQueue(message);
                        } catch (InterruptedException e) {
                            AppUtils.logError("OpenGLCommandQueue", "Thread interrupted while trying to release pipeline -> native memleak");
                            synchronized (lock) {
                                lock.notifyAll();
                            }
                        }
                    } else {
                        initialized = false;
                        try {
                            object = msg.obj;
                            if (object instanceof GlCommandTask) {
                                ((GlCommandTask) object).execute();
                            }
                        } finally {
                            // The waiter is woken after the callback has run but before EGL is
                            // released. With initialized also false, clearing released ends the
                            // wait loop in releaseWithCallback.
                            synchronized (lock) {
                                released = false;
                                lock.notifyAll();
                            }
                            eglHelper.release();
                        }
                    }
                }
            }
        };
        // start() holds lock while waiting, so this block runs only once start() is inside wait,
        // and notifyAll then wakes it.
        synchronized (lock) {
            ready = true;
            lock.notifyAll();
        }
        if (!isInterrupted()) {
            Looper.loop();
        }
    }

    /**
     * Holding lock across super.start() and wait() keeps run() from signalling first. An
     * interrupted wait only logs, so it may return before the handler exists.
     */
    @Override
    public synchronized void start() {
        try {
            synchronized (lock) {
                super.start();
                lock.wait();
            }
        } catch (InterruptedException e) {
            AppUtils.logWarning("OpenGLCommandQueue", "Startup interrupted");
        }
    }
}
