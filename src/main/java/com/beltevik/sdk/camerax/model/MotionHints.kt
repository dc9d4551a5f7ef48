package com.beltevik.sdk.camerax.model

/** The motion the recorder asks of the user; null when it has none to give. */
data class MotionHints(val motionHint: Hint?) {
    enum class Hint { MOTION_LEFT, MOTION_UP, MOTION_RIGHT, MOTION_DOWN, MOVING_BACKWARDS, MOVING_TOO_FAST, MOVING_CORRECTLY }
}
