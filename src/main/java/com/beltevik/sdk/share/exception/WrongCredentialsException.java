package com.beltevik.sdk.share.exception;

/**
 * Extends LansatorShareException, not UserAuthenticationException, so authentication handlers do not
 * catch it.
 */
public class WrongCredentialsException extends LansatorShareException {
    public WrongCredentialsException(String s) {
        super(s);
    }
}
