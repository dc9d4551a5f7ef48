/*
 * Share-layer exception with a fixed message; no detail or cause can be attached.
 */
package com.beltevik.sdk.share.exception;

public class NoNetworkConnectionException extends LansatorShareException {
    public NoNetworkConnectionException() {
        super("No Network Connection");
    }
}
