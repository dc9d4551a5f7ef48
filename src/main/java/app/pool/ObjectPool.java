/*
 * Caps how many objects exist at once: size counts objects created and not discarded, and store
 * holds released ones. acquire reuses a stored object that canReuse accepts, otherwise creates one
 * while under maxSize, and returns null at the limit. acquireBlocking retries every 25 ms, or
 * sooner when a release notifies, until acquire succeeds.
 */
package app.pool;

public abstract class ObjectPool<T> {

    public SyncPool<T> store;

    public int size;

    public int maxSize;

    public final Object lock = new Object();

    public ObjectPool(int maxSize) {
        this.maxSize = maxSize;
        store = new SyncPool<>(maxSize);
    }

    public abstract boolean canReuse(T b, int size);

    public abstract T create(int size);

    public T acquireBlocking(int size) {
        T result = acquire(size);
        while (result == null) {
            try {
                synchronized (lock) {
                    lock.wait(25);
                    result = acquire(size);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public synchronized T acquire(int size) {
        T result = store.get();
        if (result != null) {
            if (canReuse(result, size)) {
                return result;
            } else {
                // A stored object too small for this request is discarded, which frees its slot
                // for the creation below.
                this.size--;
            }
        }
        if (this.size < this.maxSize) {
            this.size++;
            result = create(size);
            if (result == null) {
                // A failed create gives back the slot it reserved.
                this.size--;
            }
        } else {
            result = null;
        }
        return result;
    }

    public void release(T buffer) {
        this.store.put(buffer);
        synchronized (lock) {
            lock.notify();
        }
    }

}
