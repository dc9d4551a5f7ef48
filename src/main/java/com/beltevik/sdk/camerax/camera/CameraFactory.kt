/*
 * Declares lookups over the device's cameras by lens facing, by id or by a filter, and the call
 * that builds a Camera with an event dispatcher and a lifecycle controller.
 */
package com.beltevik.sdk.camerax.camera

import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.events.Event

/** Lists the device's cameras and makes [Camera]s. */
interface CameraFactory {
    fun cameraIdsForLensFacing(lensFacing: LensFacing): Set<CameraInfo>
    fun getAvailableCameraIds(): Set<String>
    fun getCamera(cameraId: String, eventDispatcher: Dispatcher<Event>, lifecycleController: LifecycleController): Camera
    fun resolveCameraId(filter: (CameraInfo) -> Boolean): Set<CameraInfo>
}
