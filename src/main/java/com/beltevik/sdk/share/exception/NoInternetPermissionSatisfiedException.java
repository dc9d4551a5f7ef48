package com.beltevik.sdk.share.exception;

/** The app may not look at the network state (missing permission). */
public class NoInternetPermissionSatisfiedException extends LansatorShareException {
    public NoInternetPermissionSatisfiedException(String s) {
        super(s);
    }
}
