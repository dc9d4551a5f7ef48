/*
 * Contract for a recyclable value of type Z with its size and cache status.
 */
package app.encode;

public interface Resource<Z> {

    boolean isCached();

    void recycle();

    Z get();

    int getSize();
}
