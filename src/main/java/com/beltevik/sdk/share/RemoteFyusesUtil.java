/*
 * Declares a public class with no fields, methods or explicit constructors.
 */
package com.beltevik.sdk.share;

public class RemoteFyusesUtil {
}
