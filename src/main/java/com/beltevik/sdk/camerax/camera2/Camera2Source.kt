/*
 * Owns one Camera2 and drives it from lifecycle callbacks and from setup, update and event calls.
 * In init the dispatcher is wrapped by a CaptureSyncDispatcher, so events sent later, including
 * those from cameras created here, go through the aggregator. setup stores the camera info and a
 * copied session builder, then opens the camera on the CameraDispatchers.camera coroutine. update
 * either reconfigures the same camera or reruns setup for a different camera id. ready is reset by
 * start, stop, update and destroy and is set again only by a CameraReady event.
 */
package com.beltevik.sdk.camerax.camera2

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent

import com.beltevik.sdk.camerax.CameraSource
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.SessionConfig
import com.beltevik.sdk.camerax.camera.dispatchers.CameraDispatchers
import com.beltevik.sdk.camerax.aggregation.CaptureSyncDispatcher
import com.beltevik.sdk.camerax.events.CameraEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.imu.DeviceOrientationProvider
import com.beltevik.sdk.camerax.internal.sdk.events.CameraControlEvent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * eventDispatcher is a var because init replaces it with the aggregator's dispatcher.
 */
open class Camera2Source(final override var eventDispatcher: Dispatcher<Event>, final override val lifecycleController: LifecycleController) : CameraSource {
    internal var camera: Camera2? = null
    /**
     * setup must run before an UpdateOutputConfig event or update call, which read this lateinit
     * field.
     */
    private lateinit var sessionBuilder: Camera2SessionConfig.Builder

    override var cameraInfo: CameraInfo? = null
    override var ready: Boolean = false

    internal lateinit var eventAggregator: CaptureSyncDispatcher

    init{
        with (lifecycleController) {
            // The orientation provider gets the original dispatcher, since the replacement happens
            // two lines later.
            DeviceOrientationProvider(eventDispatcher, this)
            eventAggregator = CaptureSyncDispatcher(eventDispatcher, this)
            eventDispatcher = eventAggregator.getEventDispatcher()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    override fun destroy(){
        ready = false

        camera?.let {
            it.release()
            // Nulling the field makes later onEvent, start and stop calls skip the camera.
            camera = null
        }

        eventAggregator.clearPendingFrames()
    }

    override fun onEvent(event: Event){
        // The camera sees every event first, whatever its type.
        camera?.onEvent(event)

        when(event){
            is CameraControlEvent.UpdateOutputConfig -> {
                val output = event.outputConfig as? Camera2OutputConfig
                output?.let {
                    // Entries are matched by key; if none matches, nothing is swapped, but update
                    // still runs with the unchanged builder.
                    val old = sessionBuilder.outputConfigs.firstOrNull {
                        it.key == event.outputConfig.key
                    }

                    old?.let {
                        sessionBuilder.outputConfigs.remove(it)
                        sessionBuilder.outputConfigs.add(output)
                    }

                    // A null info falls back to the stored one, so update takes its same-camera
                    // reconfigure path.
                    update(null, sessionBuilder.build())
                }
            }

            is CameraEvent.CameraReady -> ready = true
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    open fun start(){
        ready = false
        // The camera is activated only when both the camera and cameraInfo are set.
        camera?.let { current ->
            cameraInfo?.let {
                current.activate()
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    open fun stop(){
        ready = false
        camera?.let {
            it.pause()
        }

        // Pending aggregated frames are dropped on stop, as on destroy.
        eventAggregator.clearPendingFrames()
    }

    override fun setup(cameraInfo: CameraInfo?, sessionConfig: SessionConfig) {
        this.cameraInfo = cameraInfo
        // The given config is copied into a fresh builder, so later output swaps don't touch the
        // caller's object.
        Camera2SessionConfig.Builder().also { it.set(sessionConfig) }.let {
            sessionBuilder = it
        }

        launch(CameraDispatchers.camera) {
            // knower is the coroutine block's receiver; its lifecycleController is given to the
            // camera, and its state decides whether to activate at once.
            val knower = this
            val openCamera: () -> Unit = {
                this@Camera2Source.cameraInfo?.let { info ->
                    camera = (Camera2Factory.createCamera(info.cameraId, eventDispatcher, knower.lifecycleController) as Camera2)
                        .apply { configure(sessionBuilder) }
                        // initially (re-)activate camera when it's already at least in started status
                        .also { if (knower isAtLeast Lifecycle.State.STARTED) it.activate() }
                }
            }

            // An existing camera is closed on Main, then destroy releases it, clears frames and
            // resets ready before a new one is opened.
            val current = camera
            if (current == null) {
                openCamera()
            } else {
                // The running camera is shut down on the main thread before it is released
                withContext(Dispatchers.Main) {
                    current.close()
                }
                destroy()
                openCamera()
            }
        }
    }

    override fun update(cameraInfo: CameraInfo?, sessionConfig: SessionConfig?) {
        ready = false
        // With no info passed, the stored cameraInfo is used; one of the two must be non-null for
        // the check below.
        val info = cameraInfo?: this.cameraInfo

        launch(CameraDispatchers.camera) {
            // Same camera id: keep the camera and only reconfigure it.
            if(info!!.cameraId == this@Camera2Source.cameraInfo!!.cameraId){
                this@Camera2Source.cameraInfo = info

                // A null sessionConfig keeps the current builder.
                sessionConfig?.let {
                    Camera2SessionConfig.Builder().also { builder -> builder.set(it) }.let {
                        sessionBuilder = it
                    }
                }

                camera?.configure(sessionBuilder)
            }else{
                // Different id: since close leaves the field set, setup then takes its replace
                // path and destroys this camera before opening the new one.
                camera?.close()
                // Uses the new config if given, otherwise one rebuilt from the current builder.
                setup(info, sessionConfig?: sessionBuilder.build())
            }
        }
    }

    companion object {
        @JvmStatic
        fun create(
            eventDispatcher: Dispatcher<Event>,
            lifecycleController: LifecycleController,
        ): Camera2ImuSource{
            // Returns the IMU variant, not a plain Camera2Source.
            return Camera2ImuSource(eventDispatcher, lifecycleController)
        }
    }
}
