/*
 * Connects a frame-processing pipeline to recording setup: it accepts processed frames and sensor
 * events as a listener, gathers Marker listeners, and takes mode, capture and option settings
 * through chainable setters that return the same instance. The recording mode is checked against
 * feature flags in AppConfig, and the capture config's resolution is stored and used to resize the
 * shared LansatorFramePool. Frame and sensor callbacks synchronize on one shared lock.
 */
package com.beltevik.sdk.camera.recorder;

import android.util.Range;

import app.camera2.CameraCallback;
import app.camera2.Recorder;
import app.sdk.engine.camera.RecordingMarker;
import app.capture.model.CaptureConfig;
import app.sdk.engine.camera.recording.config.options.RecorderOptions;
import app.camera.capture.SensorMonitor;
import app.auth2.AppConfig;
import app.lansator.core.FrameData;
import app.lansator.core.LansatorFramePool;
import app.lansator.core.ImageSize;
import app.gl.GlCommandThread;
import app.sdk.engine.core.pipeline.listener.Marker;
import app.lansator.core.ar.PipelineHost;
import app.lansator.core.ar.ProcessedFrameListener;
import app.lansator.core.ar.Reporter;

import com.beltevik.sdk.common.ext.LansatorCameraFrame;

import f.w.w;

import beltevik.vislib.SensorEvent;

import java.util.HashSet;
import java.util.Set;

public class LansatorRecorder implements ProcessedFrameListener, SensorMonitor.SensorCallback {

    /**
     * Monitor that both onFrameAvailable and onSensorEvent synchronize on, so their locked
     * sections never run at the same time.
     */
    public final Object lock = new Object();
    /**
     * Stays null until the first non-null addListener call creates it; being a HashSet, adding an
     * equal listener twice keeps only one entry.
     */
    public Set<Marker> listeners;

    /**
     * Assigned from config.resolution in setCaptureConfig; its width and height size the frame
     * pool.
     */
    public ImageSize recordingConfig;

    public LansatorRecorder() {
        Recorder.RecordingMode recordingMode = Recorder.RecordingMode.MANUAL;
    }

    @Override
    public boolean onFrameAvailable(GlCommandThread thread, FrameData frameData, long timestamp) {
        LansatorCameraFrame frame = frameData.cameraFrame;
        if (null != frame) {
            if (frame.getMotionManager() instanceof SensorMonitor) {
                SensorMonitor monitor = (SensorMonitor) frame.getMotionManager();
            }
        }
        synchronized (lock) {

        }
        return true;
    }

    /**
     * Only PipelineHost sources are handled; their processor is passed to addListener, which drops
     * a null processor.
     */
    public void handleMotionEvent(Reporter source) {
        if (source instanceof PipelineHost) {
            addListener(((PipelineHost) source).getProcessor());
        }
    }

    @Override
    public void onSensorEvent(long timestamp, SensorEvent event) {
        synchronized (lock) {

        }
    }

    public boolean isEnabled() {
        return false;
    }

    /**
     * Each mode is mapped to a feature flag: TURNTABLE to "turn", PORTRAIT to "portrait", and both
     * CAR and STAB3D to "car". MANUAL needs no flag, and any other mode counts as disabled. For
     * example, TURNTABLE with "turn" switched off logs a message naming the mode.
     */
    public LansatorRecorder setRecordingMode(Recorder.RecordingMode recordingMode) {
        boolean isEnabled = true;
        switch (recordingMode) {
            case TURNTABLE: {
                isEnabled = AppConfig.getInstance().isFeatureEnabled("turn");
                break;
            }
            case PORTRAIT: {
                isEnabled = AppConfig.getInstance().isFeatureEnabled("portrait");
                break;
            }
            case CAR:
            case STAB3D: {
                isEnabled = AppConfig.getInstance().isFeatureEnabled("car");
                break;
            }
            case MANUAL: {
                break;
            }
            default: {
                isEnabled = false;
                break;
            }
        }
        if (!isEnabled) {
            Recorder.RecordingMode fallbackMode = Recorder.RecordingMode.MANUAL;
            w.g("LansatorRecorder", "setRecordingMode " + recordingMode.toString()
                    + " mode is not enabled. Using MANUAL instead.");
        }
        // The instance is returned whether or not the mode was enabled, so calls can be chained.
        return this;
    }

    public LansatorRecorder setProfile(CameraCallback profile) {
        return this;
    }

    /**
     * Reads config.profile.size, so config, its profile and that size must all be non-null, or a
     * NullPointerException is thrown.
     */
    public LansatorRecorder setCaptureConfig(CaptureConfig config) {
        Range<Integer> isoRange = config.isoRange;
        int exposure = config.exposure;
        recordingConfig = config.resolution;
        int width = config.profile.size.getWidth();
        int height = config.profile.size.getHeight();
        int sensorIndex = config.sensorIndex;
        int quality = config.quality;
        // The pool is resized to the stored resolution, so a 1280x720 resolution leads to
        // updatePoolSize(1280, 720); config.resolution must be non-null here.
        LansatorFramePool.getInstance().updatePoolSize(recordingConfig.width, recordingConfig.height);
        return this;
    }

    public LansatorRecorder setMarker(RecordingMarker marker) {
        return this;
    }

    /**
     * Null listeners are ignored, and the set is created lazily on the first real add.
     */
    public LansatorRecorder addListener(Marker listener) {
        if (null != listener) {
            if (null == listeners) {
                listeners = new HashSet<>();
            }
            listeners.add(listener);
        }
        return this;
    }

    public LansatorRecorder setOptions(RecorderOptions options) {
        return this;
    }

    public void release() {

    }
}
