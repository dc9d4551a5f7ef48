/*
 * Signals a failed authentication as an SDK exception that carries only a message.
 */
package com.beltevik.sdk.common;

public class AuthenticationException extends LansatorSDKException {
  public AuthenticationException(String detailMessage) {
    super(detailMessage);
  }
}
