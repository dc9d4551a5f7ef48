/*
 * Wraps processIMU as a function value: each sensor event goes straight to the recording logic,
 * and its result is returned.
 */
package com.beltevik.sdk.camerax.internal.plugins.lansator

import beltevik.vislib.LansatorRecordingLogic
import beltevik.vislib.SensorEvent

internal class ImuProcessorLambda(
    private val logic: LansatorRecordingLogic
) : (SensorEvent) -> LansatorRecordingLogic.ProcessIMUResult {
    override fun invoke(event: SensorEvent) = logic.processIMU(event)
}
