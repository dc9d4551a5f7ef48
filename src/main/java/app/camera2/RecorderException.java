package app.camera2;

import app.auth2.BaseException;

/**
 * Indicates that there was an error during a camera related operation.
 */
public final class RecorderException extends BaseException {

    /**
     * For failures with no underlying exception.
     */
    public RecorderException(String message){
        super(message);
    }

    /**
     * Keeps the underlying exception as the cause.
     */
    public RecorderException(String message, Throwable cause){
        super(message, cause);
    }

}
