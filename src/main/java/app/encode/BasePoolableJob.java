/*
 * Tracks the lifecycle flags of a reusable job. Cancel, complete and release each set a flag under
 * the object's lock, then report through canRecycle whether the job may return to a pool. Reset
 * clears all three flags for the next use.
 */
package app.encode;

import app.util.AppUtils;

public class BasePoolableJob {
    public boolean inPool = false;

    // for cancelling work
    public boolean cancelled;
    // for releasing it
    public boolean released;
    // set once the job has completed
    public boolean completed;

    public BasePoolableJob(CodecSurface s) {

    }

    public synchronized boolean cancel() {
        this.cancelled = true;
        return canRecycle(false);
    }

    public synchronized boolean release(boolean completed) {
        // A job already marked inPool is not re-marked released; the warning is logged and the
        // answer still comes from the current flags.
        if (inPool) {
            AppUtils.logWarning("BasePoolableJob", "Tried to release even though it's already in the pool!");
        } else {
            this.released = true;
        }

        return canRecycle(completed);
    }

    public synchronized boolean complete() {
        this.completed = true;

        return canRecycle(false);
    }

    /**
     * True only once released and at least one of stored completion, the argument or cancellation
     * holds; e.g. release(true) on a fresh job returns true though completed stays false.
     */
    public final boolean canRecycle(boolean completed) {
        return (this.completed || completed || this.cancelled) && this.released;
    }

    public synchronized void reset() {
        this.cancelled = false;
        this.released = false;
        this.completed = false;
    }
}
