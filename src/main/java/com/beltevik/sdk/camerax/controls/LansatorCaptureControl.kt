/*
 * Recording capture control whose recording mode can be switched with LansatorRecordingMode.
 */
package com.beltevik.sdk.camerax.controls

import com.beltevik.sdk.camerax.internal.plugins.lansator.LansatorRecordingMode

interface LansatorCaptureControl : RecordingCaptureControl {
    fun setRecordingMode(recordingMode: LansatorRecordingMode)
}
