package com.beltevik.sdk.common;

<<<<<<< HEAD
/**
 * A frame blender made on the Java side (see
 * {@link com.beltevik.sdk.viewer.ext.view.FrameBlenderImpl}), which a load task may take over from
 * the data bundle it was set on.
 */
=======
/** A frame blender the viewer can tween an item's frames with (the loaders hand it to the item's data). */
>>>>>>> proc
public interface IFrameBlender {
}
