package com.beltevik.sdk.camerax.extras.capture

/**
 * The options of one capture; the recorder drops them on reset.
 */
class CaptureOptions
