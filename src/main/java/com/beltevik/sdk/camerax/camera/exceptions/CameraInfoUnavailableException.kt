/*
 * Exception with a message and optional cause, thrown when no camera matches a lookup.
 */
package com.beltevik.sdk.camerax.camera.exceptions

class CameraInfoUnavailableException : Exception {
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
}
