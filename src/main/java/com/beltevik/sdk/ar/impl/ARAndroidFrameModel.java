/*
 * Wraps a native frame-model handle, either adopted from an existing pointer or created from
 * native image and IMU sources, and turns its native results into Java objects. The object,
 * skeleton and detection getters each fetch an array of native pointers and wrap every pointer in
 * a DetectionWrapper before building ARObject or Skeleton instances. Once delete has zeroed the
 * handle, those getters and getSilhouette return null and getImage throws.
 */
package com.beltevik.sdk.ar.impl;

import com.beltevik.sdk.ar.Silhouette;

import proguard.KeepNative;

@KeepNative
public class ARAndroidFrameModel {

    private native long createNative(long imsPtr, long imuPtr);

    public static native long[] getObjects(long smartPtr);
    public static native long[] getSkeletons(long smartPtr);
    public static native long[] getDetections(long smartPtr);
    public static native Silhouette createSilhouette(long smartPtr);

    private native double getTimestampNative(long smartPtr);
    private native ARAndroidImageSource getImageNative(long smartPtr);
    private native void setImageNative(long smartPtr, long imsPtr);
    public static native void deleteNative(long smartPTr);

    public transient long cPtrPtr = 0;

    /**
     * Wraps an existing native frame-model pointer.
     */
    public ARAndroidFrameModel(long cPtrPtr) {
        // Takes the pointer as given; delete or finalize will later free it through deleteNative.
        this.cPtrPtr = cPtrPtr;
    }

    public ARAndroidFrameModel(ARAndroidImageSource imageSource, ARAndroidIMUSource imuSource) {
        // A null source contributes a zero pointer through getCPtr.
        long imsPtr = ARAndroidImageSource.getCPtr(imageSource);
        long imuPtr = ARAndroidIMUSource.getCPtr(imuSource);
        cPtrPtr = createNative(imsPtr, imuPtr);
    }

    public static long getCPtr(ARAndroidFrameModel frameModel){
        // A null frame model yields zero.
        return (frameModel == null) ? 0 : frameModel.cPtrPtr;
    }

    public long getFrameModelSmartPointer() {
        return cPtrPtr;
    }

    public boolean isNativeValid() {
        return (0 != cPtrPtr);
    }

    public ARObject[] getObjects() {
        if (0 == cPtrPtr) return null;

        long ptrs[] = getObjects(cPtrPtr);
        // An empty native array gives an empty Java array, not null.
        int nanObjects = ptrs.length;
        ARObject[] objects = new ARObject[nanObjects];
        for (int i = 0; i < nanObjects; ++i) {
            // Each pointer gets its own DetectionWrapper, constructed with the flag set to true.
            DetectionWrapper w = new DetectionWrapper(ptrs[i], true);
            objects[i] = new ARObject(w);
        }
        return objects;
    }

    public Skeleton[] getSkeletons() {
        if (0 == cPtrPtr) return null;

        long ptrs[] = getSkeletons(cPtrPtr);
        int nanSkels = ptrs.length;
        Skeleton[] skels = new Skeleton[nanSkels];
        for (int i = 0; i < nanSkels; ++i) {
            DetectionWrapper w = new DetectionWrapper(ptrs[i], true);
            skels[i] = new Skeleton(w);
        }
        return skels;
    }

    public Skeleton[] getDetections() {
        if (0 == cPtrPtr) return null;

        long ptrs[] = getDetections(cPtrPtr);
        int nanDetections = ptrs.length;
        Skeleton[] detections = new Skeleton[nanDetections];
        for (int i = 0; i < nanDetections; ++i) {
            DetectionWrapper w = new DetectionWrapper(ptrs[i], true);
            // Detections are wrapped as Skeleton, the same type getSkeletons returns.
            detections[i] = new Skeleton(w);
        }
        return detections;
    }

    public Silhouette getSilhouette() {
        return (0 == cPtrPtr) ? null : createSilhouette(cPtrPtr);
    }

    public ARAndroidImageSource getImage() {
        if (0 == cPtrPtr) {
            throw new NullPointerException("Trying to get image from deleted frame-model, naughty naughty !");
        }
        return getImageNative(cPtrPtr);
    }

    public double getTimestamp() {
        return getTimestampNative(cPtrPtr);
    }

    /**
     * Passes the given image source to the native frame model as its image.
     *
     * @param source to get the image content from.
     */
    public void setImage(ARAndroidImageSource source) {
        long ptr = ARAndroidImageSource.getCPtr(source);
        // A null source is passed to native code as a zero pointer.
        setImageNative(cPtrPtr, ptr);
    }

    /**
     * Frees the native model at most once and leaves the handle at zero, so later calls and
     * finalize do nothing.
     */
    public synchronized void delete() {
        if (0 != cPtrPtr) {
            deleteNative(cPtrPtr);
        }
        cPtrPtr = 0;
    }

    @Override
    public void finalize() {
        delete();
    }
}
