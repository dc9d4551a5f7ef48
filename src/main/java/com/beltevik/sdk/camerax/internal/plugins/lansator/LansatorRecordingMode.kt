package com.beltevik.sdk.camerax.internal.plugins.lansator

/**
 * Represents the different recording modes for the [LansatorCaptureControl].
 * Mapping to vislib modes.
 */
enum class LansatorRecordingMode(recordingMode: beltevik.vislib.LansatorRecordingMode) {
    MANUAL(beltevik.vislib.LansatorRecordingMode.MANUAL),
    STAB3D(beltevik.vislib.LansatorRecordingMode.STAB3D),
    PORTRAIT(beltevik.vislib.LansatorRecordingMode.PORTRAIT),
    TURNTABLE(beltevik.vislib.LansatorRecordingMode.TURNTABLE);

    /**
     * Holds the matching vislib mode; only this module can reassign it.
     */
    var recordingMode: beltevik.vislib.LansatorRecordingMode = recordingMode
        internal set
}
