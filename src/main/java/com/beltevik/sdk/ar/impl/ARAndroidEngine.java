/*
 * Owns a native AR engine and its native listener through two raw handles, and forwards
 * configuration, frame processing and scene-model cloning to native code. Each forwarding call
 * checks cPtr first, so after delete these calls do nothing and cloneSceneModelBetweenTimestamps
 * returns an empty string. delete frees both handles once, whether it is called explicitly or from
 * finalize.
 */
package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

@KeepNative
public class ARAndroidEngine {

    public Dispatch dispatch;
    /**
     * Zero means there is no native engine; the field is set back to zero after the engine is
     * freed.
     */
    public transient long cPtr = 0;
    public transient long listenerPtr = 0;

    public interface Dispatch {}

    private native long createNativeForPipeline(long cptr);
    private native long createNativeListener(long cptr);
    private native void setSceneModelMemory(long cPtr, double seconds);
    private native void setIntervalBetweenRuns(long cPtr, int frames);
    private native void setIntervalBetweenSceneResizes(long cPtr, double seconds);
    private native void setFrameDroppingEnabled(long cPtr, boolean enabled);
    private native void processFrameNative(long cPtr, long mediaItemPtr);
    public static native void deleteNative(long cPtr);
    public static native void deleteNativeListener(long cPtr);
    private native String cloneSceneModelBetweenTimestampsNative(long cPtr, double from, double to);

    public ARAndroidEngine(AREngineFactory factory) {
        cPtr = createNativeForPipeline(factory.getPipeline());
        // The listener is built from the engine handle, so it must be created after cPtr.
        listenerPtr = createNativeListener(cPtr);
    }

    public Dispatch getDispatch() {
        return null;
    }

    public void setDispatch(Dispatch d) {
    }

    public void updateFrameModel(long mediaItemSmartPtr) {
        new ARAndroidFrameModel(mediaItemSmartPtr);
    }

    public void setSceneModelMemory(double seconds) {
        if (0L != cPtr) {
            setSceneModelMemory(cPtr, seconds);
        }
    }

    public void setIntervalBetweenRuns(int frames) {
        if (0L != cPtr) {
            setIntervalBetweenRuns(cPtr, frames);
        }
    }

    public void setIntervalBetweenSceneResizes(double seconds) {
        if (0L != cPtr) {
            setIntervalBetweenSceneResizes(cPtr, seconds);
        }
    }

    public void setFrameDroppingEnabled(boolean enabled) {
        if (0L != cPtr) {
            setFrameDroppingEnabled(cPtr, enabled);
        }
    }

    public void processFrame(ARAndroidFrameModel frame) {
        if (0L != cPtr) {
            // frame must not be null; its handle is passed on as is, even when it is zero.
            long mediaItemPtr = frame.getFrameModelSmartPointer();
            processFrameNative(cPtr, mediaItemPtr);
        }
    }

    public String cloneSceneModelBetweenTimestamps(double fromTimestamp, double toTimestamp) {
        if (0L != cPtr) {
            return cloneSceneModelBetweenTimestampsNative(cPtr, fromTimestamp, toTimestamp);
        }
        return "";
    }

    @Override
    public void finalize() {
        delete();
    }

    /**
     * Each handle is zeroed right after it is freed, and the method is synchronized, so a second
     * call, including one from finalize, frees nothing twice; the listener is freed before the
     * engine it was built from.
     */
    public synchronized void delete() {
        if (listenerPtr != 0) {
            deleteNativeListener(listenerPtr);
            listenerPtr = 0;
        }

        if (cPtr != 0) {
            deleteNative(cPtr);
            cPtr = 0;
        }
    }
}
