/*
 * A fixed-capacity stack of pooled objects: get takes the most recently put item, or null when
 * empty, and put appends unless the array is full, returning false in that case.
 */
package app.pool;

public class SimplePool<T> implements Pool<T> {

    public final Object[] items;

    public int size;

    public SimplePool(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        this.items = new Object[maxSize];
    }

    @Override
    public T get() {
        if (size > 0) {
            final int lastPooledIndex = size - 1;
            T instance = (T) items[lastPooledIndex];
            // Clearing the slot stops the pool from still referencing an object it has handed out.
            items[lastPooledIndex] = null;
            size--;
            return instance;
        }
        return null;
    }

    @Override
    public boolean put(T instance) {
        boolean alreadyInPool = false;
        // A linear scan finds duplicates by identity; putting the same object twice throws, so two
        // callers can never get it.
        for (int i = 0; i < size; i++) {
            if (items[i] == instance) {
                alreadyInPool = true;
                break;
            }
        }
        if (alreadyInPool) {
            throw new IllegalStateException("Already in the pool!");
        }
        if (size < items.length) {
            items[size] = instance;
            size++;
            return true;
        }
        return false;
    }
}
