package app.pool2;

/**
 * An interface that clients can use to reset instances when they are put back into a pool.
 */
public interface Resetter<T> {
    /**
     * Resets the given instance.
     */
    void reset(T instance);
}
