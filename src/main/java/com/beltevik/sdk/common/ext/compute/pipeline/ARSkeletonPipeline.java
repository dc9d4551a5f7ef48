/*
 * Turns skeleton-detection engine results into frame data and an arm-raise event. initialize()
 * builds the engine factory from three model paths and a native GL context pointer, and
 * getEngine() configures the factory's engine with a run interval of 1. process() adds skeletons,
 * detections and an optional silhouette to the base frame data, builds per-skeleton joint maps,
 * and reports at most one arm-up event per five seconds of frame time. release() deletes the
 * factory and nulls it, so isUninitialized() turns true again.
 */
package com.beltevik.sdk.common.ext.compute.pipeline;

import android.util.Log;

import app.lansator.core.FrameData;
import app.render.frame.PipelineBase;

import com.beltevik.sdk.ar.Silhouette;
import com.beltevik.sdk.ar.impl.ARAndroidEngine;
import com.beltevik.sdk.ar.impl.ARAndroidFrameModel;
import com.beltevik.sdk.ar.impl.AREngineFactory;
import com.beltevik.sdk.ar.impl.AREngineGLHelper;
import com.beltevik.sdk.ar.impl.ARSkeletonEngineFactory;
import com.beltevik.sdk.ar.impl.Skeleton;
import com.beltevik.sdk.ar.impl.SkeletonJoint;

import java.util.HashMap;

/**
 * This calls compute engine to detect skeletons and sends the messages to caller
 */
public class ARSkeletonPipeline extends PipelineBase implements ARPipelineInterface {

    public String modelPath = null;
    public String skeletonModelPath = null;
    public String poseModelPath = null;
    public ARSkeletonEngineFactory engineFactory;

    public ARSkeletonPipeline(String modelPath, String poseClassPath, String skeletonModelPath) {

        this.modelPath = modelPath;
        this.skeletonModelPath = skeletonModelPath;
        this.poseModelPath = poseClassPath;

    }

    /**
     * Frame timestamp of the last reported arm-up. Because it starts at 0, the first arm-up is
     * reported only once a frame timestamp passes the five-second limit.
     */
    public long lastArmUpTime = 0;


    @Override
    public FrameData process(ARAndroidFrameModel frame) {
        FrameData data = super.process(frame);

        data.put("Skeletons", frame.getSkeletons());
        data.put("Detections", frame.getDetections());
        Silhouette sil = frame.getSilhouette();
        if (sil != null)
            data.put("Silhouette", sil);

        Skeleton[] skeletons = (Skeleton[]) data.get("Skeletons");
        if (skeletons != null) {

            int nSkeleton = skeletons.length;

            Log.i("ARS", "Got " + nSkeleton + " skeletons");

            // One map per skeleton, keyed by joint name. A skeleton without joints leaves a null
            // entry, and a later joint with the same name replaces an earlier one.
            HashMap<String, SkeletonJoint>[] jointMap = new HashMap[nSkeleton];

            for (int i = 0; i < skeletons.length; i++) {
                Skeleton skeleton = skeletons[i];

                if (skeleton.joints != null) {
                    jointMap[i] = new HashMap<>();
                    for (int j = 0; j < skeleton.joints.length; j++) {
                        // keep only joints with no coordinate at exactly 0 or 1
                        boolean elapsed = (skeleton.joints[j].position[0] != 0 && skeleton.joints[j].position[1] != 0 && skeleton.joints[j].position[0] != 1 && skeleton.joints[j].position[1] != 1);
                        // A joint at (0.4, 0.7) is kept, while one at (0.0, 0.5) or (1.0, 0.3) is
                        // dropped.
                        if (elapsed)
                            jointMap[i].put(skeleton.joints[j].name, skeleton.joints[j]);
                    }
                }

            }

            data.put("SkeletonJoints", jointMap);

            // detect and report the raise arm only if there is skeleton data
            long timeStamp = frame.getImage().getTimestamp();
            // Set once an event is reported, so the outer loop stops at the first skeleton that
            // fires.
            boolean record = false;
            for (Skeleton skeleton:skeletons){
                for (int i=0;i<skeleton.poseNames.length;i++)
                    if (skeleton.poseNames[i].equals("left_arm_up") || skeleton.poseNames[i].equals("right_arm_up")) {

                        long elapsedTime = timeStamp - lastArmUpTime;
                        // Example: a last report at 2e9 and a frame at 8e9 give 6e9, which is over
                        // 5e9, so an event fires and lastArmUpTime becomes 8e9. A later frame at
                        // 12e9 then gives 4e9, and nothing is reported.
                        boolean elapsed = elapsedTime > 1000000000L * 5; // if time elapsed is more than 5 secs then report an event
                        if (elapsed) {

                            // Event code 4 carries this same message for either arm pose.
                            reportEvent(4,"Right ArmUp detected",null);
                            lastArmUpTime = timeStamp;
                            record = true;

                        }

                        // Scanning of this skeleton's pose names stops at the first arm-up pose,
                        // whether or not it fired an event.
                        break;

                    }
                if (record)
                    break;
            }

        }
        return data;

    }


    @Override
    public void initialize(AREngineGLHelper ctx) {

        engineFactory = new ARSkeletonEngineFactory(this, modelPath, poseModelPath, skeletonModelPath);
        engineFactory.init(ctx.getNativePtr());

    }

    @Override
    public synchronized boolean isUninitialized() {
        return engineFactory == null;
    }

    @Override
    public ARAndroidEngine getEngine() {


        if (engineFactory != null) {
            ARAndroidEngine engine = engineFactory.getEngine();
            engine.setFrameDroppingEnabled(true);
            engine.setIntervalBetweenRuns(1);
            engine.setSceneModelMemory(30);
            engine.setIntervalBetweenSceneResizes(5);
            return engine;

        } else {
            Log.e("ARS", "getAREngine called before initialize!");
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
