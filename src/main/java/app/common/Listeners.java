package app.common;

/**
 * Holder for listener interfaces.
 */
public interface Listeners {
    /**
     * Marker interface for listeners.
     */
    interface Listener {}
}
