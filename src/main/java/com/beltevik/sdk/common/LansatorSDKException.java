/*
 * Checked base exception for SDK errors, built from a message and an optional cause.
 */
package com.beltevik.sdk.common;

public class LansatorSDKException extends Exception {
  public LansatorSDKException(String detailMessage) {
    super(detailMessage);
  }

  public LansatorSDKException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }
}
