/*
 * Keeps render callbacks in two lists guarded by the queue's own monitor. enqueue adds to pending,
 * moveAllToDone shifts pending callbacks to done, and releaseAll and destroyAll pass a delegate to
 * both lists before emptying done. setSize notifies pending callbacks, not done ones.
 */
package app.render.queue;

import app.auth2.RenderCallback;

import com.beltevik.sdk.common.rendering.RenderDelegate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds render callbacks in a pending list and a done list, and passes size and
 * {@link RenderDelegate} changes on to them.
 */
public class RenderQueue {
    public List<RenderCallback> pending = new ArrayList<>();
    /**
     * Filled by moveAllToDone; these callbacks get no size updates and are cleared by releaseAll
     * and destroyAll.
     */
    public List<RenderCallback> done = new ArrayList<>();
    /**
     * Holds the last width given to setSize; it stays 0 until the first call.
     */
    public int width = 0;
    public int height = 0;

    public void moveAllToDone() {
        synchronized (this) {
            // Iterator.remove allows removal inside the loop without a
            // ConcurrentModificationException, and done receives the callbacks in pending order.
            Iterator<RenderCallback> iterator = pending.iterator();
            while (iterator.hasNext()) {
                RenderCallback renderCallback = iterator.next();
                iterator.remove();
                done.add(renderCallback);
            }
        }
    }

    public void setSize(int width, int height) {
        synchronized (this) {
            this.width = width;
            this.height = height;
            // Callbacks run while the monitor is held, so none may enqueue on this queue from
            // onSizeChanged while pending is being iterated.
            for (RenderCallback render : pending) {
                render.onSizeChanged(width, height);
            }
        }
    }

    public void enqueue(RenderCallback callback) {
        synchronized (this) {
            // The size is sent before the add, so a callback added here has already seen the size
            // stored at that moment.
            callback.onSizeChanged(width, height);
            pending.add(callback);
        }
    }

    public void releaseAll(RenderDelegate delegate) {
        synchronized (this) {
            for (RenderCallback renderCallback : pending) {
                renderCallback.onDelegateDetached(delegate);
            }
            for (RenderCallback renderCallback : done) {
                renderCallback.onDelegateDetached(delegate);
            }
            // Only done is emptied; pending callbacks stay queued after being detached.
            done.clear();
        }
    }

    public void destroyAll(RenderDelegate delegate) {
        synchronized (this) {
            for (RenderCallback renderCallback : pending) {
                renderCallback.onDelegateAttached(delegate);
            }
            for (RenderCallback renderCallback : done) {
                renderCallback.onDelegateDetached(delegate);
            }
            done.clear();
        }
    }
}
