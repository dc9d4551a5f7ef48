package com.beltevik.sdk.camerax.events

import com.beltevik.sdk.camerax.model.MotionHints

/**
 * A camera recording event.
 */
sealed class CameraRecordingEvent : BaseEvent() {
    /**
     * Set once at construction from System.nanoTime, a monotonic clock, so compare it only with
     * other nanoTime readings. Every subtype here is a class, so each dispatch gets a fresh
     * timestamp and its own source.
     */
    override val timestamp: Long = System.nanoTime()

    /**
     * Fired when the phone is moving backward.
     */
    class MovingBackwards : CameraRecordingEvent()

    /**
     * Fired when the capture encounters an error
     * and is terminated prematurely.
     */
    class TerminatedPrematurely : CameraRecordingEvent()

    /**
     * Fired when recording is stopped successfully since the max frame count is reached
     */
    class MaxFramesReached : CameraRecordingEvent()

    /**
     * Fired when recording is stopped successfully.
     */
    class SuccessfulStop : CameraRecordingEvent()

    /**
     * Fired when progress of frames has changed.
     *
     * @param progress Progress of the motion completion. Range is from 0.0 - 1.0
     * @param totalProgress Count of currently written frames
     */
    class Progress(val progress: Double, val totalProgress: Int) : CameraRecordingEvent()

    /**
     * Hint about the motion
     *
     * @param hint The motion hint indicating an action
     */
    class MotionHint(val hint: MotionHints) : CameraRecordingEvent()

    /**
     * Fired when saving the capture failed.
     */
    class ParsingErrored : CameraRecordingEvent()

    /**
     * Fired when the capture is saved or failed to save; it ends a capture.
     */
    class ParsingComplete : CameraRecordingEvent()

    /**
     * Recording hint
     *
     * @param event Capture event
     */
    class CaptureEvent(val event: com.beltevik.sdk.camerax.model.CaptureEvent) : CameraRecordingEvent()
}
