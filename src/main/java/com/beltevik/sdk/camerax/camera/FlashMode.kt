package com.beltevik.sdk.camerax.camera

/** Flash setting applied by [CameraControl]. */
enum class FlashMode { OFF, ON, AUTO }
