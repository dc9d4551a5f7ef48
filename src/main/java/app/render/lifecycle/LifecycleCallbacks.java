package app.render.lifecycle;

/**
 * An interface for listening to lifecycle events.
 */
public interface LifecycleCallbacks {

    void onStart();

    void onStop();

    void onRelease();
}
