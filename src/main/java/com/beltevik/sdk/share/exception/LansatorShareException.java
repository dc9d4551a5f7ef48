/*
 * Common parent of most exceptions in this package; each constructor hands its message, its cause,
 * or both straight to BaseException.
 */
package com.beltevik.sdk.share.exception;

import app.auth2.BaseException;

public class LansatorShareException extends BaseException {
    public LansatorShareException(String s) {
        super(s);
    }

    public LansatorShareException(String s, Throwable e) {
        super(s, e);
    }

    public LansatorShareException(Throwable e) {
        super(e);
    }
}
