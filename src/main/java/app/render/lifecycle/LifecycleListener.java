package app.render.lifecycle;

/**
 * Registers and unregisters {@link LifecycleCallbacks}.
 */
public interface LifecycleListener {

    void addListener(
        final LifecycleCallbacks listener);

    void removeListener(
        final LifecycleCallbacks listener);
}
