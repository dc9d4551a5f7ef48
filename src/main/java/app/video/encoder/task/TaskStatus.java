package app.video.encoder.task;

// Custom enum type representing the task status
public enum TaskStatus {
    /**
     * HttpRequestTask returns ordinal(), so reordering these constants changes the returned
     * integers.
     */
    WAITING,
    SUCCESS,
    ERROR,
    TIMEOUT,
    CANCELLED,
}
