package app.pool2;

import android.util.Log;

import app.pool.Pool;

/**
 * A {@link Pool} implementation that is backed by another {@link Pool} and creates new instances
 * via a {@link Factory} when the backing pool is empty. Instances put back into the pool are first
 * passed to {@link Resetter#reset(Object)}.
 *
 * @param <T> The type of object the pool will contain.
 */
public final class CreatingPool<T> implements Pool<T> {
    private static final String TAG = "FactoryPools";
    public final Factory<T> factory;
    public final Resetter<T> resetter;
    public final Pool<T> pool;

    public CreatingPool(Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
        this.pool = pool;
        this.factory = factory;
        this.resetter = resetter;
    }

    @Override
    public T get() {
        // null from the backing pool means it is empty.
        T created = pool.get();
        if (created == null) {
            created = factory.create();
            // The check avoids building the log string unless verbose logging is on.
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Created new " + created.getClass());
            }
        }

        // Every handed-out Poolable is marked in use, whether it is reused or new.
        if (created instanceof Poolable) {
            ((Poolable) created).getVerifier().setReleased(false);
        }

        return created;
    }

    @Override
    public boolean put(T instance) {
        if (instance instanceof Poolable) {
            ((Poolable) instance).getVerifier().setReleased(true);
        }
        // Marking and resetting happen even if the backing pool then rejects the instance. The
        // return value reports that rejection.
        resetter.reset(instance);
        return pool.put(instance);
    }
}
