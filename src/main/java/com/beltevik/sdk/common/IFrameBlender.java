package com.beltevik.sdk.common;

/**
 * A frame blender made on the Java side (see
 * {@link com.beltevik.sdk.viewer.ext.view.FrameBlenderImpl}), which a load task may take over from
 * the data bundle it was set on.
 */
public interface IFrameBlender {
}
