/*
 * Server-side failure exception; any detail text is appended to a fixed prefix through
 * StringUtil.concatStrings.
 */
package com.beltevik.sdk.share.exception;

import app.util2.StringUtil;

public class ServerException extends LansatorShareException {
    public ServerException() {
        super("Server Exception");
    }

    public ServerException(String s) {
        super(StringUtil.concatStrings("Server Exception: ", s));
    }
}
