package com.beltevik.sdk.viewer.ext.view;

import beltevik.vislib.FrameBlender;

import com.beltevik.sdk.common.IFrameBlender;

/**
 * The frame blender the app creates itself and sets on a data bundle for blended playback.
 */
public class FrameBlenderImpl extends FrameBlender implements IFrameBlender {
}
