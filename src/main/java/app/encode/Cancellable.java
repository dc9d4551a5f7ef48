/*
 * Contract for work that can be cancelled and asked whether it was.
 */
package app.encode;

public interface Cancellable {
    boolean isCancelled();

    void cancel();
}
