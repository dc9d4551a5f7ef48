/*
 * Empty marker interface that groups the camera control types.
 */
package com.beltevik.sdk.camerax.controls

interface Control
