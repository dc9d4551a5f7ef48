package app.share;

/**
 * marker interface.
 */
public interface Observer {
}
