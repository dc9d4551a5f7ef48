package com.beltevik.sdk.camerax.camera

/** The 3A and flash states read from a capture result. */
object CameraCaptureMetaData {
    enum class AeState { UNKNOWN, INACTIVE, SEARCHING, FLASH_REQUIRED, CONVERGED, LOCKED }
    enum class AfMode { UNKNOWN, OFF, ON_MANUAL_AUTO, ON_CONTINUOUS_AUTO }
    enum class AfState { UNKNOWN, INACTIVE, SCANNING, FOCUSED, LOCKED_FOCUSED, LOCKED_NOT_FOCUSED }
    enum class AwbState { UNKNOWN, INACTIVE, METERING, CONVERGED, LOCKED }
    enum class FlashState { UNKNOWN, NONE, READY, FIRED }
}
