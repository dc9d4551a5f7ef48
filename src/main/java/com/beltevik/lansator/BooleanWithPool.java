/*
 * Mutable one-element boolean array handed out from a shared pool of capacity 12. obtain takes an
 * instance, and recycle resets the value to false and returns it to the pool. create supplies new
 * instances to the base pool. Callers should drop their reference after recycle.
 */
package com.beltevik.lansator;

import com.beltevik.lansator.util.pool.BaseObjectPool;
/**
 * Pooled single-element boolean wrapper.
 */

public final class BooleanWithPool {

    private static BooleanWithPoolPool pool = new BooleanWithPoolPool(12);
    /**
     * getValidframe returns this same array, so writes through it change what getElement returns.
     */
    public boolean[] validframe = new boolean[1];

    public static BooleanWithPool obtain() {
        return pool.get();
    }

    public boolean getElement() {
        return validframe[0];
    }

    public boolean[] getValidframe() {
        return this.validframe;
    }

    public void recycle() {
        this.validframe[0] = false;
        pool.put(this);
    }

    public void setElement(boolean value) {
        validframe[0] = value;
    }

    static class BooleanWithPoolPool extends BaseObjectPool<BooleanWithPool> {
        BooleanWithPoolPool(int capacity) {
            super(capacity);
        }

        @Override
        public BooleanWithPool create() {
            return new BooleanWithPool();
        }
    }
}
