/*
 * Wraps a native image-source object whose handle is kept in swigCPtr. One of three constructors
 * creates that object, passing this Java object, the timestamp converted from nanoseconds to
 * seconds, and the pixel layout. Almost every accessor throws IllegalStateException once the
 * handle is zero, and otherwise forwards the handle to a static call in
 * ARAndroidImageSourceWrapperJNI. delete clears parent, frees the native object only while this
 * wrapper owns it, and zeroes the handle; finalize calls delete. Reference counting is inherited
 * from ReferenceCounted.Default, and when the count reaches zero the notice is passed on to parent
 * if it is still set.
 */
package com.beltevik.sdk.ar.impl;

import android.util.Size;

import java.nio.ByteBuffer;

import proguard.KeepNative;

@KeepNative
public class ARAndroidImageSource extends ReferenceCounted.Default
	{
		public static int ExactGravity = 2;
		public static int GRAY = 2;
		public static int Indifferent;
		public static int MultipleOf90 = 1;
		/**
		 * Timestamps are multiplied by this on the way in, so 33000000 ns becomes 0.033 s;
		 * SEC_TO_NSEC undoes the conversion in getTimestamp.
		 */
		public static final double NSEC_TO_SEC = 1e-09;
		public static int RGB;
		public static int RGBA = 1;
		public static final double SEC_TO_NSEC = 1E09;
		/**
		 * Receives the forwarded all-references-released notice; delete sets it to null, so no
		 * notice reaches it afterwards.
		 */
		public ReferenceCounted.Notifiable parent = null;
		/**
		 * Only the first two constructors set this; the RGBA-buffer constructor leaves it false.
		 * hasOESCameraTexture reads it without touching native code.
		 */
		public boolean oes = false;
		/**
		 * Starts true in every constructor; delete frees native memory only while it is set.
		 */
		public transient boolean swigCMemOwn;
		/**
		 * Zero means there is no native object, and the checked accessors then throw.
		 */
		public transient long swigCPtr;

		public ARAndroidImageSource(ReferenceCounted.Notifiable parent, long timestamp, int format, boolean oes, int width, int height, int rowStride, int pixelStride)
			{
			this.parent = parent;
			swigCMemOwn = true;
			this.oes = oes;
			// Passes a layout with a pixel stride and no pixel buffer, together with the converted
			// timestamp.
			this.swigCPtr = ARAndroidImageSourceWrapperJNI.new_ARAndroidImageSource__SWIG_0(this, timestamp*NSEC_TO_SEC, format, oes, width, height, rowStride, pixelStride);
			}

		/**
		 * Takes a pixel buffer and a crop rectangle (cropX, cropY, cropW, cropH) in place of a
		 * pixel stride.
		 */
		public ARAndroidImageSource(ReferenceCounted.Notifiable parent, long timestamp, int format, boolean oes, int width, int height, int rowStride, ByteBuffer bbRGB, int cropX, int cropY, int cropW, int cropH)
			{
			this.parent = parent;
			swigCMemOwn = true;
			this.oes = oes;
			this.swigCPtr = ARAndroidImageSourceWrapperJNI.new_ARAndroidImageSource__SWIG_2(this, timestamp*NSEC_TO_SEC, format, oes, width, height, rowStride, bbRGB, cropX, cropY, cropW, cropH);
			}

		/**
		 * Creates the native object from an RGBA buffer and has no oes argument, so oes keeps its
		 * default of false.
		 */
		public ARAndroidImageSource(ReferenceCounted.Notifiable parent, long timestamp, ByteBuffer bbRGBA, int width, int height, int rowStride, int pixelStride)
			{
			this.parent = parent;
			swigCMemOwn = true;
			swigCPtr = ARAndroidImageSourceWrapperJNI.new_ARAndroidImageSource__SWIG_1(this, timestamp*NSEC_TO_SEC, bbRGBA, width, height, rowStride, pixelStride);
			}

		/**
		 * Returns 0 for a null source, which is the same value as a deleted one.
		 */
		public static long getCPtr(ARAndroidImageSource source)
			{ return source == null ? 0 : source.swigCPtr; }

		private void throwNativeNull()
			{ throw new IllegalStateException("native object is null, are your retain/release calls correct?"); }

		/**
		 * Synchronized so that an explicit delete and finalize cannot both free the same handle.
		 */
		public synchronized void delete()
			{
			parent = null;
			if (swigCPtr != 0)
				{
				if (swigCMemOwn)
					{
					// The flag is cleared before the native free, so any later call skips the
					// free.
					swigCMemOwn = false;
					ARAndroidImageSourceWrapperJNI.delete_ARAndroidImageSource(swigCPtr);
					}
				// The handle is zeroed even when the memory was not owned, so later checked calls
				// throw rather than use it.
				swigCPtr = 0;
				}
			}

		public void dumpStatistics()
			{ if (swigCPtr == 0) throwNativeNull(); ARAndroidImageSourceWrapperJNI.ARAndroidImageSource_dumpStatistics(swigCPtr); }

		@Override
		public void finalize()
			{ delete(); }

		public void getBytes(ByteBuffer bytes, Size pixels, int plane)
			{ if (swigCPtr == 0) throwNativeNull(); ARAndroidImageSourceWrapperJNI.ARAndroidImageSource_getBytes__SWIG_1(swigCPtr, bytes, pixels, plane); }

		public void getBytes(ByteBuffer bytes, Size pixels, int plane, int format)
			{ if (swigCPtr == 0) throwNativeNull(); ARAndroidImageSourceWrapperJNI.ARAndroidImageSource_getBytes__SWIG_0(swigCPtr, bytes, pixels, plane, format); }

		public int getCameraTexture()
			{ if (swigCPtr == 0) throwNativeNull(); return ARAndroidImageSourceWrapperJNI.ARAndroidImageSource_getCameraTexture(swigCPtr); }

		public double getExposure()
			{ if (swigCPtr == 0) throwNativeNull(); return ARAndroidImageSourceWrapperJNI.ARImageSource_getExposure(swigCPtr); }

		public double getHorizontalFieldOfView()
			{ if (swigCPtr == 0) throwNativeNull(); return ARAndroidImageSourceWrapperJNI.ARImageSource_getHorizontalFieldOfView(swigCPtr); }

		public Size getImageSize()
			{ if (swigCPtr == 0) throwNativeNull(); return ARAndroidImageSourceWrapperJNI.ARAndroidImageSource_getImageSize(swigCPtr); }

		public int getIso()
			{ if (swigCPtr == 0) throwNativeNull(); return ARAndroidImageSourceWrapperJNI.ARImageSource_getIso(swigCPtr); }

		public ReferenceCounted.Notifiable getParent()
			{ return parent; }

		public double getRollingShutterSkew()
			{ if (swigCPtr == 0) throwNativeNull(); return ARAndroidImageSourceWrapperJNI.ARImageSource_getRollingShutterSkew(swigCPtr); }

		public int getTexture(Size pixels, int plane)
			{ if (swigCPtr == 0) throwNativeNull(); return ARAndroidImageSourceWrapperJNI.ARAndroidImageSource_getTexture__SWIG_1(swigCPtr, pixels, plane); }

		public int getTexture(Size pixels, int plane, int internalFormat)
			{ if (swigCPtr == 0) throwNativeNull(); return ARAndroidImageSourceWrapperJNI.ARAndroidImageSource_getTexture__SWIG_0(swigCPtr, pixels, plane, internalFormat);	}

		public Size getTextureSize()
			{ if (swigCPtr == 0) throwNativeNull();	return ARAndroidImageSourceWrapperJNI.ARAndroidImageSource_getTextureSize(swigCPtr); }

		/**
		 * The native value is in seconds; multiplying by 1e9 and casting to long truncates toward
		 * zero, so 1.5 s gives 1500000000 ns.
		 */
		public long getTimestamp()
			{ if (swigCPtr == 0) throwNativeNull();	return (long) (ARAndroidImageSourceWrapperJNI.ARImageSource_getTimestamp(swigCPtr)*SEC_TO_NSEC); }

		public boolean hasCameraImage()
			{ if (swigCPtr == 0) throwNativeNull(); return ARAndroidImageSourceWrapperJNI.ARAndroidImageSource_hasCameraImage(swigCPtr); }

		public boolean hasCameraTexture()
			{ if (swigCPtr == 0) throwNativeNull(); return ARAndroidImageSourceWrapperJNI.ARAndroidImageSource_hasCameraTexture(swigCPtr); }

		public boolean hasOESCameraTexture()
			{ return oes; }

		public boolean hasTexture(Size pixels, int plane)
			{ if (swigCPtr == 0) throwNativeNull(); return ARAndroidImageSourceWrapperJNI.ARAndroidImageSource_hasTexture__SWIG_1(swigCPtr, pixels, plane); }

		public boolean hasTexture(Size pixels, int plane, int internalFormat)
			{ if (swigCPtr == 0) throwNativeNull(); return ARAndroidImageSourceWrapperJNI.ARAndroidImageSource_hasTexture__SWIG_0(swigCPtr, pixels, plane, internalFormat); }

		public Size mapSize(Size pixels, int plane)
			{ if (swigCPtr == 0) throwNativeNull(); return ARAndroidImageSourceWrapperJNI.ARAndroidImageSource_mapSize(swigCPtr, pixels, plane); }

		@Override
		public void notifyAllReferencesReleased()
			{
			// Copies the field into a local first, so a concurrent delete that nulls it between
			// the check and the call cannot cause a NullPointerException.
			ReferenceCounted.Notifiable parent = this.parent;
			if (parent != null)
				parent.notifyAllReferencesReleased();
			}

		public void releaseCachedResources()
			{ if (swigCPtr == 0) throwNativeNull(); ARAndroidImageSourceWrapperJNI.ARAndroidImageSource_releaseCachedResources(swigCPtr); }

		public void releaseDerivedGLResources()
			{ if (swigCPtr == 0) throwNativeNull(); ARAndroidImageSourceWrapperJNI.ARAndroidImageSource_releaseDerivedGLResources(swigCPtr); }

		public void setExposure(double exposure)
			{ if (swigCPtr == 0) throwNativeNull(); ARAndroidImageSourceWrapperJNI.ARImageSource_setExposure(swigCPtr, exposure); }

		public void setHorizontalFieldOfView(double fov)
			{ if (swigCPtr == 0) throwNativeNull(); ARAndroidImageSourceWrapperJNI.ARImageSource_setHorizontalFieldOfView(swigCPtr, fov); }

		public void setIso(int iso)
			{ if (swigCPtr == 0) throwNativeNull(); ARAndroidImageSourceWrapperJNI.ARImageSource_setIso(swigCPtr, iso); }

		public void setRollingShutterSkew(double skew)
			{ if (swigCPtr == 0) throwNativeNull(); ARAndroidImageSourceWrapperJNI.ARImageSource_setRollingShutterSkew(swigCPtr, skew); }
		}
