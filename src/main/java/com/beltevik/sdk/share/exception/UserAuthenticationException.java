package com.beltevik.sdk.share.exception;

import app.auth2.BaseException;

/**
 * Extends BaseException directly, so catching LansatorShareException does not catch this or its
 * subclasses.
 */
public class UserAuthenticationException extends BaseException {
    public UserAuthenticationException() {
        super("Authentication problem");
    }

    public UserAuthenticationException(String s) {
        super(s);
    }

    public UserAuthenticationException(String s, Throwable e) {
        super(s, e);
    }
}
