/*
 * Builds CreatingPool wrappers over SimplePool or SyncPool backings, adding a factory for an empty
 * pool and a resetter run on each put.
 */
package app.pool2;

import java.util.List;

import app.pool.Pool;
import app.pool.SimplePool;
import app.pool.SyncPool;

/**
 * Factory methods for creating commonly used pools.
 */
public abstract class FactoryPools {

    /**
     * Shared resetter that leaves instances unchanged; wrap without a resetter uses it through an
     * unchecked cast.
     */
    public static final Resetter<Object> NO_OP_RESETTER = new NoOpResetter();

    @SuppressWarnings("unchecked")
    public static <T extends Poolable> Pool<T> wrap(Pool<T> pool,
            Factory<T> factory) {
        return wrap(pool, factory, (Resetter) NO_OP_RESETTER);
    }

    public static <T> Pool<T> wrap(Pool<T> pool, Factory<T> factory,
            Resetter<T> resetter) {
        return new CreatingPool<T>(pool, factory, resetter);
    }

    @SuppressWarnings("unchecked")
    public static <T> Pool<List<T>> createListPool() {
        // New lists are ArrayLists, cleared on put, so a reused list comes back empty; the backing
        // SyncPool is built with 20.
        Factory<List<T>> factory = (Factory) new ListCreator();
        Resetter<List<T>> resetter = (Resetter) new ListClearer();
        return wrap(new SyncPool<List<T>>(20), factory, resetter);
    }

    /**
     * Not synchronized, unlike createLimitedPool; both use the no-op resetter.
     */
    public static <T extends Poolable> Pool<T> createBoundedPool(final int size,
            Factory<T> factory) {
        return wrap(new SimplePool<T>(size), factory);
    }

    public static <T extends Poolable> Pool<T> createLimitedPool(final int size,
            Factory<T> factory) {
        return wrap(new SyncPool<T>(size), factory);
    }


}
