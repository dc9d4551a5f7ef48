/*
 * Declares the static native entry points that ARAndroidImageSource forwards to. The three new_
 * variants receive the Java object and a timestamp in seconds, and return the native handle. Every
 * other method takes that handle as its first argument, and delete_ frees it. The ARImageSource_
 * group reads and writes camera properties such as ISO, exposure, rolling-shutter skew, field of
 * view and timestamp.
 */
package com.beltevik.sdk.ar.impl;

import android.util.Size;

import java.nio.ByteBuffer;

import proguard.KeepNative;

@KeepNative
public class ARAndroidImageSourceWrapperJNI
	{
	/**
	 * SWIG_0 takes a layout with a pixel stride, SWIG_1 takes an RGBA buffer, and SWIG_2 takes a
	 * buffer plus a crop rectangle.
	 */
	public static final native long new_ARAndroidImageSource__SWIG_0(Object jarg1, double jarg1_, int jarg2, boolean jarg3, int jarg4, int jarg5, int jarg6, int jarg7);
	public static final native long new_ARAndroidImageSource__SWIG_1(Object jarg1, double jarg1_, ByteBuffer jarg2, int jarg3, int jarg4, int jarg5, int jarg6);
	public static final native long new_ARAndroidImageSource__SWIG_2(Object jarg1, double jarg1_, int jarg2, boolean jarg3, int jarg4, int jarg5, int jarg6, ByteBuffer jarg7, int jarg8, int jarg9, int jarg10, int jarg11);

	public static final native Object ARAndroidImageSource_getJavaParent(long jarg1);
	public static final native boolean ARAndroidImageSource_hasCameraTexture(long jarg1);
	public static final native int ARAndroidImageSource_getCameraTexture(long jarg1);
	public static final native boolean ARAndroidImageSource_hasCameraImage(long jarg1);
	/**
	 * A Size is always paired with an int plane index.
	 */
	public static final native Size ARAndroidImageSource_mapSize(long jarg1, Size jarg2, int jarg2_);
	public static final native Size ARAndroidImageSource_getImageSize(long jarg1);
	public static final native Size ARAndroidImageSource_getTextureSize(long jarg1);
	/**
	 * Each __SWIG_0 overload takes one more trailing int than its __SWIG_1 partner; the wrapper
	 * chooses between them by which Java overload was called.
	 */
	public static final native boolean ARAndroidImageSource_hasTexture__SWIG_0(long jarg1, Size jarg2, int jarg2_, int jarg3);
	public static final native boolean ARAndroidImageSource_hasTexture__SWIG_1(long jarg1, Size jarg2, int jarg2_);
	public static final native int ARAndroidImageSource_getTexture__SWIG_0(long jarg1, Size jarg2, int jarg2_, int jarg3);
	public static final native int ARAndroidImageSource_getTexture__SWIG_1(long jarg1, Size jarg2, int jarg2_);
	public static final native void ARAndroidImageSource_getBytes__SWIG_0(long jarg1, ByteBuffer jarg2, Size jarg3, int jarg3_, int jarg4);
	public static final native void ARAndroidImageSource_getBytes__SWIG_1(long jarg1, ByteBuffer jarg2, Size jarg3, int jarg3_);
	public static final native void ARAndroidImageSource_releaseCachedResources(long jarg1);
	public static final native void ARAndroidImageSource_releaseDerivedGLResources(long jarg1);
	public static final native void ARAndroidImageSource_dumpStatistics(long jarg1);
	public static final native void delete_ARAndroidImageSource(long jarg1);

	public static final native int ARImageSource_getIso(long jarg1);
	public static final native void ARImageSource_setIso(long jarg1, int jarg2_);
	public static final native double ARImageSource_getExposure(long jarg1);
	public static final native void ARImageSource_setExposure(long jarg1, double jarg2);
	public static final native double ARImageSource_getRollingShutterSkew(long jarg1);
	public static final native void ARImageSource_setRollingShutterSkew(long jarg1, double jarg2);
	public static final native double ARImageSource_getHorizontalFieldOfView(long jarg1);
	public static final native void ARImageSource_setHorizontalFieldOfView(long jarg1, double jarg2);
	/**
	 * Returns seconds, which the wrapper converts back to nanoseconds.
	 */
	public static final native double ARImageSource_getTimestamp(long jarg1);
	}
