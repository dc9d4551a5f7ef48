package com.beltevik.sdk.share.exception;

/** The lansator to share can't be found or read. */
public class CorruptLansatorException extends LansatorShareException {
    public CorruptLansatorException(String s) {
        super(s);
    }
}
