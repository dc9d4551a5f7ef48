package app.pool;

/**
 * put returns false when the pool is full instead of blocking.
 */
public interface Pool<T> {

    /**
     * @return A pool item or null, if the pool is empty.
     */
    T get();

    /**
     * @return True if the item was added to the pool.
     */
    boolean put(T instance);

}
