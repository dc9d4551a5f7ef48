package app.share;

/**
 * marker interface for clickable objects.
 */
public interface Clickable {
}
