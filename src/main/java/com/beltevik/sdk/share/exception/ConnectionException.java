/*
 * Share-layer connection failure exception; any detail text is joined onto a fixed prefix with
 * StringUtil.concatStrings.
 */
package com.beltevik.sdk.share.exception;

import app.util2.StringUtil;

public class ConnectionException extends LansatorShareException {
    public ConnectionException() {
        super("Connection exception");
    }

    public ConnectionException(String s) {
        super(StringUtil.concatStrings("Connection exception: ", s));
    }
}
