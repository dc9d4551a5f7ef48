/*
 * Adds IMU sensor facts to camera metadata: before the parent Camera2Source handles an event, any
 * CameraMetaEvent gets flags for accelerometer, gravity and compass presence, taken from an
 * ImuProvider built from the parent's aggregator and lifecycle controller.
 */
package com.beltevik.sdk.camerax.camera2

import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.imu.ImuProvider
import com.beltevik.sdk.camerax.internal.sdk.events.CameraMetaEvent

class Camera2ImuSource internal constructor(
    eventDispatcher: Dispatcher<Event>,
    lifecycleController: LifecycleController
) :
    Camera2Source(eventDispatcher, lifecycleController) {

    /**
     * Java-facing factory, since the constructor is internal to the module.
     */
    companion object {
        @JvmStatic
        fun create(
            eventDispatcher: Dispatcher<Event>,
            lifecycleController: LifecycleController
        ): Camera2ImuSource {
            return Camera2ImuSource(eventDispatcher, lifecycleController)
        }
    }

    /**
     * An imu provider, used to query the capabilities of device for imu sensors.
     */
    private var imuProvider: ImuProvider = ImuProvider(eventAggregator, lifecycleController)

    /**
     * The flags are set before super.onEvent(), so the parent handling already sees them. Every
     * other event passes through to the parent unchanged.
     */
    override fun onEvent(event: Event) {
        when (event) {
            is CameraMetaEvent -> {
                event.hasAccelerometer = imuProvider.hasAccelerometer()
                event.hasGravity = imuProvider.hasGravity()
                event.hasMagnetometer = imuProvider.hasCompass()
            }
        }

        super.onEvent(event)
    }
}
