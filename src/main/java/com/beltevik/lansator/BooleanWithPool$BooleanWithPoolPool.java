package com.beltevik.lansator;

import com.beltevik.lansator.util.pool.BaseObjectPool;

class BooleanWithPool$BooleanWithPoolPool extends BaseObjectPool<BooleanWithPool> {
    BooleanWithPool$BooleanWithPoolPool(int capacity) {
        super(capacity);
    }

    /**
     * Factory the base pool uses to make new instances.
     */
    @Override
    public BooleanWithPool create() {
        return new BooleanWithPool();
    }
}
