package app.engine.core.auth;

import app.auth2.BaseException;

/** The share SDK is not signed in or sharing is switched off. */
public class AuthException extends BaseException {
    public AuthException(String message) {
        super(message);
    }
}
