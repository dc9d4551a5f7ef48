/*
 * Owns a native GL helper whose handle is created in the constructor. initialize and
 * releaseResources forward that handle to native methods. delete frees it only once and zeroes it,
 * and finalize calls delete.
 */
package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

@KeepNative
public class AREngineGLHelper{

    public Object parent;

    public transient long cPtr = 0;

    synchronized public void delete()
    {
        if (cPtr != 0)
            deleteNative(cPtr);
        cPtr = 0;
    }

    @Override
    public void finalize()
    {
        delete();
    }

    public AREngineGLHelper()
    {
        cPtr = createNative();
    }

    public long getNativePtr() {
        return cPtr;
    }

    public static native void deleteNative(long ptr);

    private native long createNative();

    private native void nativeInitialization(long ptr);

    public void initialize()
    {
        nativeInitialization(cPtr);
    }

    public synchronized void releaseResources(){
        // After delete the handle is zero, so this call does nothing.
        if (cPtr != 0)
        {
            releaseResources(cPtr);
        }
    }

    private native void releaseResources(long ptr);

}
