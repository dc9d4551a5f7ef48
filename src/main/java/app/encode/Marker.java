package app.encode;

/**
 * Marker interface.
 */
public interface Marker {
}
