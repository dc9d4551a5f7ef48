/*
 * Creates ViewerThread objects named from a fixed prefix, the factory's name and a running count;
 * each thread receives the factory, which holds the owner and daemon setting.
 */
package app.encode;

import java.util.concurrent.ThreadFactory;

/**
 * A thread factory for viewer threads.
 */
public final class ViewerThreadFactory implements ThreadFactory {

    public final String threadName;
    public final ThreadPoolOwner owner;
    public final boolean daemon;
    public int threadCount;

    public ViewerThreadFactory(String threadName, ThreadPoolOwner owner, boolean daemon) {
        this.threadName = threadName;
        this.owner = owner;
        this.daemon = daemon;
    }

    @Override
    public synchronized Thread newThread(Runnable r) {
        // The count is read and then bumped under the lock, so names never repeat; e.g. threadName
        // "io" gives "viewer-io-thread-0", then "viewer-io-thread-1".
        ViewerThread ex = new ViewerThread(this, r, "viewer-" + this.threadName + "-thread-" + this.threadCount);
        this.threadCount++;
        return ex;
    }
}
