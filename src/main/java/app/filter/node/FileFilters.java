package app.filter.node;

/**
 * Shared state handed to each node while a filter graph links its nodes.
 */
public class FileFilters {
}
