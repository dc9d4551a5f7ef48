/*
 * Holds a native factory handle in cPtr and builds at most one ARAndroidEngine per factory until
 * delete. init and getPipeline pass the handle on to native calls. delete drops the engine and
 * frees the handle only once, and finalize calls delete.
 */
package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

@KeepNative
public abstract class AREngineFactory {

    public ARAndroidEngine engine = null;

    public ARAndroidEngine getEngine()
    {
        // Built lazily on first request and reused after that; delete sets it to null, so a later
        // call builds a new engine.
        if (engine == null) engine = new ARAndroidEngine(this);
        return engine;
    }

    public transient long cPtr = 0;

    public AREngineFactory(long gpuPtr){cPtr = gpuPtr;}

    public synchronized void delete()
    {
        engine = null;

        // The zero check combined with zeroing afterwards prevents a second native free.
        if (cPtr != 0)
        {
            AREngineFactory.deleteNative(cPtr);
            cPtr = 0;
        }
    }

    @Override
    public void finalize()
    {
        delete();
    }

    public static native void deleteNative(long cPtr);

    public long getPipeline(){
        return getPipelinePtr(cPtr);
    }

    public void init(long arAppRef)
    {
        nativeInit(cPtr, arAppRef);
    }

    private native void nativeInit(long cPtr, long arAppRef);

    public static native long getPipelinePtr(long cPtr);


}
