/*
 * Looks up cameras through the Android CameraManager, wrapping each readable id's characteristics
 * in Camera2CameraInfo, and creates Camera2 instances for a given id. Every lookup starts from
 * getAvailableCameraInformation, which lens-facing queries and caller predicates then narrow. The
 * companion object offers static entry points backed by one shared factory built from
 * LansatorSDK's context, and several of them turn an empty result into
 * CameraInfoUnavailableException. findDualCameras enumerates each unordered pair of physical ids
 * inside logical cameras.
 */
package com.beltevik.sdk.camerax.camera2

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.util.Log

import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.Camera
import com.beltevik.sdk.camerax.camera.CameraFactory
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.LensFacing
import com.beltevik.sdk.camerax.camera.exceptions.CameraInfoUnavailableException
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.common.LansatorSDK

/** Default Camera2 implementation of [CameraFactory]. */
internal class Camera2Factory(context: Context) : CameraFactory {

    /** Instance of [CameraManager] acquired from the [context] */
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    companion object {

        /**
         * Built when this class first initializes, so LansatorSDK must already hold a context before
         * any static call.
         */
        private val defaultFactory = Camera2Factory(LansatorSDK.getContext())

        private val backCameraFilter: (CameraInfo) -> Boolean = { it.lensFacing == LensFacing.BACK }
        private val frontCameraFilter: (CameraInfo) -> Boolean = { it.lensFacing == LensFacing.FRONT }

        /**
         * Throws instead of returning an empty set, so a caller gets either at least one camera or
         * an exception.
         */
        @JvmStatic
        @Throws(CameraAccessException::class, CameraInfoUnavailableException::class)
        fun getAllCameras(): Set<Camera2CameraInfo> = defaultFactory
            .getAvailableCameraInformation()
            .takeIf { it.isNotEmpty() }
            ?: throw CameraInfoUnavailableException("No camera available")

        /**
         * findCameras already throws when nothing matches, so first() never sees an empty set; it
         * takes the first back camera in CameraManager's id order.
         */
        @JvmStatic
        fun getBackCamera(): Camera2CameraInfo = findCameras(backCameraFilter).first()

        @JvmStatic
        fun getFrontCamera(): Camera2CameraInfo = findCameras(frontCameraFilter).first()

        /**
         * Uses the default null lensFacing, so logical cameras of every facing are searched.
         */
        @JvmStatic
        @Throws(CameraAccessException::class)
        fun findDualCameras(): Array<DualCamera> = defaultFactory.findDualCameras()

        @JvmStatic
        fun findCameras(cameraResolver: (CameraInfo) -> Boolean): Set<Camera2CameraInfo> =
            defaultFactory.resolveCameraId(cameraResolver).takeIf {
                it.isNotEmpty()
            }?: throw CameraInfoUnavailableException("No camera available matching the provided resolution")

        @JvmStatic
        fun createCamera(
            cameraId: String,
            eventDispatcher: Dispatcher<Event>,
            lifecycleController: LifecycleController
        ): Camera = defaultFactory.getCamera(cameraId, eventDispatcher, lifecycleController)
    }

    @Throws(CameraAccessException::class)
    override fun cameraIdsForLensFacing(lensFacing: LensFacing): Set<Camera2CameraInfo> =
        resolveCameraId { it.lensFacing == lensFacing }

    /**
     * @return Every pair of physical camera ids of each logical camera facing [lensFacing]
     * (any facing if [lensFacing] is null).
     */
    @Throws(CameraAccessException::class)
    fun findDualCameras(lensFacing: LensFacing? = null): Array<DualCamera> {
        val result = mutableListOf<DualCamera>()

        // filter the existing camera by specified lens facing
        val cameras = getAvailableCameraInformation().filter {
            lensFacing == null || it.lensFacing == lensFacing
        }

        // Only logical cameras list physical ids to pair; other cameras add nothing to the result.
        cameras.filter { it.isLogicalCamera }.forEach { cameraInfo ->
            val flattenPhysicalCameras = cameraInfo.getPhysicalCameraIds().toTypedArray()

            for (i in 0 until flattenPhysicalCameras.size) {

                // Starting j at i + 1 lists each pair once and never pairs an id with itself:
                // physical ids A, B, C give (A,B), (A,C) and (B,C), while fewer than two ids give
                // no pairs.
                for (j in (i + 1) until flattenPhysicalCameras.size) {
                    result.add(DualCamera(cameraInfo, flattenPhysicalCameras[i], flattenPhysicalCameras[j]))
                }
            }
        }


        return result.toTypedArray()
    }

    /**
     * toSet drops any duplicate ids and keeps the order CameraManager lists them in.
     */
    @Throws(CameraAccessException::class)
    override fun getAvailableCameraIds(): Set<String> = cameraManager.cameraIdList.toSet()

    @Throws(CameraAccessException::class)
    fun getAvailableCameraInformation(): Set<Camera2CameraInfo> {
        return getAvailableCameraIds().asSequence().map {
            try {
                it to cameraManager.getCameraCharacteristics(it)
            } catch (e: CameraAccessException) {
                Log.e("Camera2Factory", "Can not retrieve characteristics for: $it")
                null
            }
        }.filterNotNull().map { Camera2CameraInfo(it.first, it.second) }.toSet()
    }

    override fun getCamera(
        cameraId: String,
        eventDispatcher: Dispatcher<Event>,
        lifecycleController: LifecycleController
    ): Camera {
        // Each call builds a new Camera2 that shares this factory's CameraManager; the id is not
        // checked against the listed cameras here.
        return Camera2(
            cameraId = cameraId,
            cameraManager = cameraManager,
            eventDispatcher = eventDispatcher,
            lifecycleController = lifecycleController
        )
    }

    /**
     * Applies the caller's predicate to every readable camera; unlike the static findCameras, an
     * empty match is returned as an empty set rather than thrown.
     */
    @Throws(CameraAccessException::class)
    override fun resolveCameraId(filter: (CameraInfo) -> Boolean): Set<Camera2CameraInfo> =
        getAvailableCameraInformation().filter(filter).toSet()
}
