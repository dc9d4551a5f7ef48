package app.request.engine.source;

/**
 * Indicates the origin of some retrieved data.
 */
public enum DataSource {
    /**
     * Constant order fixes ordinal() values; reordering changes them.
     */
    LOCAL,
    REMOTE,
    DATA_DISK_CACHE,
    RESOURCE_DISK_CACHE,
    MEMORY_CACHE,
    DESCRIPTOR,

}
