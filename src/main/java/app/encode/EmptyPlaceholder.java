package app.encode;

/**
 * Default, empty implementation of Placeholder.
 */
public final class EmptyPlaceholder extends Placeholder {
}
