package com.beltevik.sdk.common;

/** A frame blender the viewer can tween an item's frames with (the loaders hand it to the item's data). */
public interface IFrameBlender {
}
