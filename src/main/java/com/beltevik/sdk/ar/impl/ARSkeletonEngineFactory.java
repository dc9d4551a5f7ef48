/*
 * Creates a native factory from a JSON model path, a weight file path and a confidence threshold
 * given as a string, then hands the handle to AREngineFactory. The first constructor argument is
 * not used.
 */
package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

@KeepNative
public class ARSkeletonEngineFactory extends AREngineFactory{

    public static native long createNative(String jsonModelPath,String binWeightPath,String confidenceTH);

    public ARSkeletonEngineFactory(Object gpuParent,
                                      String jsonModelPath,
                                      String binWeightPath,
                                      String confidenceTH)
    {
        super(createNative(jsonModelPath,binWeightPath,confidenceTH));
    }



}
