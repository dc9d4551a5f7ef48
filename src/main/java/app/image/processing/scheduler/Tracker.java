package app.image.processing.scheduler;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts the processing runs in progress; every acquire is paired with a release. */
public class Tracker {
    public static final Tracker instance = new Tracker();
    public final AtomicInteger active = new AtomicInteger();

    public static Tracker getInstance() {
        return instance;
    }

    public void acquire() {
        active.incrementAndGet();
    }

    public void release() {
        active.decrementAndGet();
    }

    public boolean isBusy() {
        return active.get() > 0;
    }
}
