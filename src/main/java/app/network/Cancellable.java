/*
 * Contract for aborting an operation through a single cancel() call.
 */
package app.network;

public interface Cancellable<T>
{
    void cancel();
}
