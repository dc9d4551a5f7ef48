/*
 * Each way a processing job ends, with a short readable message. FileFilters reports NOT_FOUND,
 * CORRUPT_DATA, FAILED and USER_CANCEL_REQUEST itself.
 */
package app.engine.core.processing;

/** How a processing job ended. */
public enum ProcessingResult {
    SUCCESS("processed"),
    USER_CANCEL_REQUEST("cancelled"),
    NOT_FOUND("lansator not found"),
    FAILED("processing failed"),
    RECORDING_IN_PROGRESS("recording in progress"),
    CORRUPT_DATA("corrupt data"),
    UNEXPECTED("unexpected error");

    public final String message;

    ProcessingResult(String message) {
        this.message = message;
    }
}
