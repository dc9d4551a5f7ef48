/*
 * Declares what the AR pipelines here provide: setup from a GL helper, access to the configured
 * engine, turning engine frames into frame data, an initialized check, and release.
 */
package com.beltevik.sdk.common.ext.compute.pipeline;

import app.lansator.core.FrameData;

import com.beltevik.sdk.ar.impl.ARAndroidEngine;
import com.beltevik.sdk.ar.impl.ARAndroidFrameModel;
import com.beltevik.sdk.ar.impl.AREngineGLHelper;

/**
 * Interface for AR pipelines that drive a compute engine.
 */
public interface ARPipelineInterface {



    public FrameData process(ARAndroidFrameModel frame);


    public void initialize(AREngineGLHelper ctx);

    public boolean isUninitialized();

    public ARAndroidEngine getEngine();

    public void release();
}
