package app.request.options;

/**
 * Status of a request.
 */
public enum RequestStatus {
    /**
     * Constant order fixes ordinal() values; reordering changes them.
     */
    PENDING,
    RUNNING,
    WAITING_FOR_SIZE,
    COMPLETE,
    FAILED,
    CANCELLED,
    CLEARED,
    PAUSED,
}
