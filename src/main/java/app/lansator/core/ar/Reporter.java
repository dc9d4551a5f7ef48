package app.lansator.core.ar;

/**
 * close may throw, so callers must handle or propagate the exception.
 */
public interface Reporter {
    void report(String record);
    void close() throws Exception;
    /** Saves the capture; true when it was saved. */
    boolean save(String reason);
}
