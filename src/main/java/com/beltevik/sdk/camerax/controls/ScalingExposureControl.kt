/*
 * Control with a switch that turns scaling on or off.
 */
package com.beltevik.sdk.camerax.controls

interface ScalingExposureControl : Control {

    var enableScaling : Boolean
}
