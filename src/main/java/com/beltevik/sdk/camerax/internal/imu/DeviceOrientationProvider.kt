/*
 * Turns raw tilt angles from the platform orientation listener into rotation values and dispatches
 * a DeviceOrientationEvent only when that rotation changes. The lifecycle's start and stop
 * callbacks switch the listener on and off. The instance registers itself with the lifecycle
 * controller when created and unregisters on destroy.
 */
package com.beltevik.sdk.camerax.internal.imu

import android.view.OrientationEventListener
import app.media2.OrientationUtils
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.events.from
import com.beltevik.sdk.camerax.internal.sdk.events.DeviceOrientationEvent
import com.beltevik.sdk.camerax.launchSend
import com.beltevik.sdk.common.LansatorSDK
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

internal class DeviceOrientationProvider(private val eventDispatcher: Dispatcher<Event>,
        override val lifecycleController: LifecycleController) :
    OrientationEventListener(LansatorSDK.getContext()), LifecycleObserver, LifecycleController.LifecycleKnower {

    /**
     * Both start at -1 so the first real reading always differs. The platform reports an unknown
     * orientation as -1, so such a reading is skipped until a real angle arrives.
     */
    private var lastAngle = -1
    private var lastRotation = -1

    init {
        lifecycleController.register(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        lifecycleController.unregister(this)
    }

    override fun onOrientationChanged(orientation: Int) {
        if (orientation != lastAngle) {
            lastAngle = orientation
            val rot = OrientationUtils.getOrientationDegrees(orientation)
            // A change in the raw angle alone sends nothing; an event is dispatched only when the
            // converted rotation differs from the last one sent.
            if (rot != lastRotation) {
                lastRotation = rot
                eventDispatcher.launchSend(
                    DeviceOrientationEvent(rot).from(
                        DeviceOrientationProvider::class.java
                    )
                )
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        enable()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        disable()
    }
}
