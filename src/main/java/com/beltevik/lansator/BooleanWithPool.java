package com.beltevik.lansator;

/**
 * Pooled single-element boolean wrapper.
 */

public final class BooleanWithPool {

    /**
     * One shared pool of capacity 12 serves all instances.
     */
    private static BooleanWithPool$BooleanWithPoolPool pool = new BooleanWithPool$BooleanWithPoolPool(12);
    public boolean[] validframe = new boolean[1];

    public static BooleanWithPool obtain() {
        return pool.get();
    }

    public boolean getElement() {
        return validframe[0];
    }

    /**
     * Returns the backing array, so writes through it change the element.
     */
    public boolean[] getValidframe() {
        return this.validframe;
    }

    /**
     * Reset to false so the next obtain starts from false; do not use the object after recycling.
     */
    public void recycle() {
        this.validframe[0] = false;
        pool.put(this);
    }

    public void setElement(boolean value) {
        validframe[0] = value;
    }


}
