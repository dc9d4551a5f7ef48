/*
 * Wraps a car-detection compute engine as a frame pipeline. initialize() builds an engine factory
 * from the stored model path and a native GL context pointer. getEngine() configures that
 * factory's engine and hands it out. process() adds each frame's objects to the base pipeline's
 * frame data. Both isUninitialized() and release() test the factory field, so after release()
 * nulls it the pipeline reads as uninitialized again.
 */
package com.beltevik.sdk.common.ext.compute.pipeline;

import android.util.Log;

import app.lansator.core.FrameData;
import app.render.frame.PipelineBase;

import com.beltevik.sdk.ar.impl.ARAndroidEngine;
import com.beltevik.sdk.ar.impl.ARAndroidFrameModel;
import com.beltevik.sdk.ar.impl.ARCarEngineFactory;
import com.beltevik.sdk.ar.impl.AREngineFactory;
import com.beltevik.sdk.ar.impl.AREngineGLHelper;
import com.beltevik.sdk.ar.impl.ARObject;

/**
 * This calls compute engine to detect the car and sends the det messages to caller
 */
public class ARCarPipeline extends PipelineBase implements ARPipelineInterface {

    public String factoryName = null;
    public ARCarEngineFactory engineFactory;

    public ARCarPipeline(String modelPath) {

        factoryName = modelPath;

    }

    /**
     * Last logged object count; process() logs only on a change, so frames with 0, 2, 2 objects
     * log once, at the 2.
     */
    public int carCount = 0;

    @Override
    public FrameData process(ARAndroidFrameModel frame) {
        FrameData data = super.process(frame);

        data.put("Objects", frame.getObjects());
        // The objects are read back from the map and cast; a null array skips the count check.
        ARObject[] det = (ARObject[]) data.get("Objects");
        if (det != null) {
            int current = det.length;
            if (carCount != current) {
                Log.i("ARCarPipeline", "Got " + current + " cars");
                carCount = current;
            }
        }

        return data;

    }


    @Override
    public void initialize(AREngineGLHelper ctx) {

        engineFactory = new ARCarEngineFactory(this, factoryName);
        engineFactory.init(ctx.getNativePtr());

    }

    @Override
    public synchronized boolean isUninitialized() {
        return engineFactory == null;
    }

    @Override
    public ARAndroidEngine getEngine() {


        // Returns null and logs an error when initialize() has not run or release() has cleared
        // the factory; otherwise the same settings are reapplied on every call.
        if (engineFactory != null) {
            ARAndroidEngine engine = engineFactory.getEngine();
            engine.setFrameDroppingEnabled(true);
            engine.setIntervalBetweenRuns(5);
            engine.setSceneModelMemory(30);
            engine.setIntervalBetweenSceneResizes(5);
            return engine;

        } else {
            Log.e("ARCarPipeline", "getAREngine called before initialize!");
        }
        return null;
    }

    @Override
    public synchronized void release() {
        if (engineFactory != null) {
            engineFactory.delete();
            engineFactory = null;
        }
    }
}
