/*
 * Names the auto-fit modes: none, zoom to crop and zoom to fit.
 */
package com.beltevik.sdk.common.rendering;

public enum AutoFitMode {NONE, ZOOM_TO_CROP, ZOOM_TO_FIT}
