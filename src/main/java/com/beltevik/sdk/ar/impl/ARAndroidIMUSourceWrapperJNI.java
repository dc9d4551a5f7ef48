/*
 * Native entry points that create, delete and read an ARAndroidIMUSource, passing the native
 * object as a long handle.
 */
package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

@KeepNative
public class ARAndroidIMUSourceWrapperJNI {
  public static final native long new_ARAndroidIMUSource();
  public static final native void delete_ARAndroidIMUSource(long jarg1);
  public static final native long ARAndroidIMUSource_getNative(long jarg1, ARAndroidIMUSource jarg1_);
}
