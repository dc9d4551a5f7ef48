package com.beltevik.sdk.camerax.usecase

import com.beltevik.sdk.camerax.internal.fabrics.LansatorFabric

/**
 * IMU source and maximum FPS range from the base, with LansatorFabric.
 */
object LansatorUseCase : BaseLansatorUseCase<LansatorFabric>() {

    override val fabricClass: Class<LansatorFabric>
        get() = LansatorFabric::class.java

}
