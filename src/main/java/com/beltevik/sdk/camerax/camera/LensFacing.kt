package com.beltevik.sdk.camerax.camera

/** Direction a camera lens faces. */
enum class LensFacing { BACK, FRONT, UNDEFINED }
