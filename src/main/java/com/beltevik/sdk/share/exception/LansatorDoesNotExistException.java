/*
 * Share-layer exception with a fixed message and no constructor for detail or cause.
 */
package com.beltevik.sdk.share.exception;

public class LansatorDoesNotExistException extends LansatorShareException {

    public LansatorDoesNotExistException() {
        super("Lansator does not exist!");
    }
}
