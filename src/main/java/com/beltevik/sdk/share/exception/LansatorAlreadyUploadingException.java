/*
 * Share-layer exception with only a fixed message; it takes no detail or cause.
 */
package com.beltevik.sdk.share.exception;

public class LansatorAlreadyUploadingException extends LansatorShareException {
    public LansatorAlreadyUploadingException() {
        super("Lansator already uploading!");
    }
}
