package com.beltevik.sdk.camerax.usecase

import com.beltevik.sdk.camerax.internal.fabrics.CarLansatorFabric

/**
 * Same IMU source and frame-rate setup as LansatorUseCase, with CarLansatorFabric.
 */
object CarLansatorUseCase : BaseLansatorUseCase<CarLansatorFabric>() {

    override val fabricClass: Class<CarLansatorFabric>
        get() = CarLansatorFabric::class.java

}
