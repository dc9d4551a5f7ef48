/*
 * Share-layer exception for a missing URI; any detail is appended to a fixed prefix through
 * StringUtil.concatStrings.
 */
package com.beltevik.sdk.share.exception;

import app.util2.StringUtil;

public class UriNotFoundException extends LansatorShareException {
    public UriNotFoundException() {
        super("Uri not found");
    }

    public UriNotFoundException(String s) {
        super(StringUtil.concatStrings("Uri not found: ", s));
    }
}
