package com.beltevik.sdk.camerax.camera2

/**
 * Container class representing a logical camera and the ids of its two physical cameras. This is
 * used to represent a logical camera. One that can be used as a typical camera but is also represented
 * as two physical cameras.
 */
data class DualCamera(val logicalCamera: Camera2CameraInfo?, val physicalId1:String?, val physicalId2: String?)
