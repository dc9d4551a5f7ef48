/*
 * Authentication exception subtype; the no-argument form supplies a fixed message, and the string
 * form passes the caller's text through unchanged.
 */
package com.beltevik.sdk.share.exception;

public class UserPasswordShortException extends UserAuthenticationException {
    public UserPasswordShortException() {
        super("Short password");
    }

    public UserPasswordShortException(String s) {
        super(s);
    }
}
