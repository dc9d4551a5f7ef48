package com.beltevik.sdk.camerax.model

/** State of a capture as the recorder reports it: status, the capture's file and a message. */
class CaptureEvent private constructor(
    val captureStatus: CaptureStatus?,
    val recordedLansatorLocation: String?,
    val message: String?
) {
    enum class CaptureStatus { CAPTURE_IN_PROGRESS, CAPTURE_COMPLETED, CAPTURE_STOPPED, CAPTURE_FAILED }

    /** What the recorder says about this step, for logs. */
    var description: String? = null

    companion object {
        @JvmStatic
        fun createInProgressEvent(location: String?) = CaptureEvent(CaptureStatus.CAPTURE_IN_PROGRESS, location, null)

        @JvmStatic
        fun createCompletedEvent(location: String?) = CaptureEvent(CaptureStatus.CAPTURE_COMPLETED, location, null)

        @JvmStatic
        fun createStoppedEvent(message: String?) = CaptureEvent(CaptureStatus.CAPTURE_STOPPED, null, message)

        @JvmStatic
        fun createFailedEvent(message: String?) = CaptureEvent(CaptureStatus.CAPTURE_FAILED, null, message)

        /** A failed capture whose message lists the validations that failed. */
        @JvmStatic
        fun createValidationFailedEvent(invalidResults: List<Any>) =
            createFailedEvent("Validation failed: " + invalidResults.joinToString())
    }
}
