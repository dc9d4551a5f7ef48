/*
 * Resetter that leaves a returned instance exactly as it was.
 */
package app.pool2;

public final class NoOpResetter implements Resetter<Object> {
    @Override
    public void reset(Object object) {
        // Do nothing.
    }
}
