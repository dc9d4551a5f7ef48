package com.beltevik.lansator.helpers;

import com.beltevik.lansator.util.pool.BaseObjectPool;

/**
 * A small class containing information about what the view must update in the next rendering
 * step.
 * <p/>
 * In order to lessen allocations we recycle UpdateInformation objects.
 */
public final class UpdateInformation {

    /**
     * Shared by every caller. 12 is the size passed to BaseObjectPool.
     */
    private static UpdateInformationPool pool = new UpdateInformationPool(12);

    public boolean shouldUpdateImage = false;
    public boolean shouldUpdateTransform = false;

    public static UpdateInformation obtain() {
        return pool.get();
    }

    /**
     * Both flags are reset so the next obtain() starts clean. Do not touch this object after
     * recycling it.
     */
    public void recycle() {
        shouldUpdateImage = false;
        shouldUpdateTransform = false;
        pool.put(this);
    }

    /**
     * A pool for objects of type {@link UpdateInformation}.
     */
    static class UpdateInformationPool extends BaseObjectPool<UpdateInformation> {
        UpdateInformationPool(int poolSize) {
            super(poolSize);
        }

        @Override
        public UpdateInformation create() {
            return new UpdateInformation();
        }
    }
}
