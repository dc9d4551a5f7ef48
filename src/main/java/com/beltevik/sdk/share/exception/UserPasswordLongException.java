/*
 * Authentication exception subtype; the no-argument form uses a fixed message, and the other
 * passes its text through unchanged.
 */
package com.beltevik.sdk.share.exception;

public class UserPasswordLongException extends UserAuthenticationException {
    public UserPasswordLongException() {
        super("Password long");
    }

    public UserPasswordLongException(String s) {
        super(s);
    }
}
