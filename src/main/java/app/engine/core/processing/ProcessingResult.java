package app.engine.core.processing;

/** How a processing job ended. */
public enum ProcessingResult {
    SUCCESS("processed"),
    USER_CANCEL_REQUEST("cancelled"),
    NOT_FOUND("lansator not found"),
    FAILED("processing failed");

    public final String message;

    ProcessingResult(String message) {
        this.message = message;
    }
}
