package com.beltevik.sdk.camerax.camera.dispatchers

import java.util.concurrent.Executors

import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Dispatchers to use when interacting with Android Camera APIs
 */
object CameraDispatchers {
    // single worker thread so camera calls run one at a time
    @JvmStatic
    val camera = Executors.newFixedThreadPool(1).asCoroutineDispatcher()
}
