package com.beltevik.sdk.viewer.ext.view;

<<<<<<< HEAD
import beltevik.vislib.FrameBlender;

import com.beltevik.sdk.common.IFrameBlender;

/**
 * The frame blender the app creates itself and sets on a data bundle for blended playback.
 */
=======
import com.beltevik.sdk.common.IFrameBlender;

import beltevik.vislib.FrameBlender;

/** vislib's frame blender, offered to the viewer. */
>>>>>>> proc
public class FrameBlenderImpl extends FrameBlender implements IFrameBlender {
}
