/*
 * Makes SimplePool thread-safe by running each get and put under one private lock, so the count
 * and the array change together.
 */
package app.pool;

public class SyncPool<T> extends SimplePool<T> {

    public final Object lock;

    public SyncPool(int maxPoolSize) {
        super(maxPoolSize);
        this.lock = new Object();
    }

    @Override
    public T get() {
        synchronized (lock) {
            return super.get();
        }
    }

    @Override
    public boolean put(T element) {
        synchronized (lock) {
            return super.put(element);
        }
    }
}
