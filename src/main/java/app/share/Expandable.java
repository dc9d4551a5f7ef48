package app.share;

/**
 * marker interface for objects that can be expanded.
 */
public interface Expandable {
}
