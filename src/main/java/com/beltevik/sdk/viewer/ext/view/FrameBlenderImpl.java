package com.beltevik.sdk.viewer.ext.view;

import com.beltevik.sdk.common.IFrameBlender;

import beltevik.vislib.FrameBlender;

/** vislib's frame blender, offered to the viewer. */
public class FrameBlenderImpl extends FrameBlender implements IFrameBlender {
}
