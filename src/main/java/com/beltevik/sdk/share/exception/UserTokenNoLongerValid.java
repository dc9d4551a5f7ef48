/*
 * Authentication exception subtype with a fixed default message, or a caller's message with an
 * optional cause passed through to the parent.
 */
package com.beltevik.sdk.share.exception;

public class UserTokenNoLongerValid extends UserAuthenticationException {
    public UserTokenNoLongerValid() {
        super("User no longer valid");
    }

    public UserTokenNoLongerValid(String s) {
        super(s);
    }

    public UserTokenNoLongerValid(String s, Throwable e) {
        super(s, e);
    }
}
