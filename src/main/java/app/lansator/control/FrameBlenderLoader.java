/*
 * Chooses a frame blender once, at construction. It loads a blender class by name through
 * reflection, and if the lookup, the instantiation or the cast to FrameBlender2 throws any
 * Exception, it falls back to NullFrameBlender. blendingSupported records which of the two paths
 * was taken.
 */
package app.lansator.control;

import app.auth2.FrameHolder;
import com.beltevik.sdk.common.IFrameBlender;
import com.beltevik.sdk.common.Magic;

import java.io.File;

public class FrameBlenderLoader {
	public boolean blendingSupported;

	/**
	 * A blender for generating the in-between frames to show during a transition.
	 */
	public interface FrameBlender2 {

		void init(File lansatorFile, Magic magic);

		void init(IFrameBlender filestructure, Magic magic);

		BlendingInfo queryBlendingInfoForFrameId(float progress);

	}

	public FrameBlender2 blender;

	public FrameBlenderLoader() {
		try {
			Class<?> clazz = Class.forName("com.beltevik.sdk.viewer.ext.view.NativeFrameBlender");
			blender = (FrameBlender2)clazz.newInstance();
			blendingSupported = true;
		}
		catch (Exception e) {
			blender = new NullFrameBlender();
			blendingSupported = false;
		}
	}

	/**
	 * Internal data structure containing frame blending parameters.
	 */
	static public class BlendingInfo {
		public FrameHolder frameA;
		public FrameHolder frameB;
		public float weight;
	}

	/**
	 * No-op fallback: both init overloads ignore their arguments, and every query returns null
	 * instead of a BlendingInfo.
	 */
	public static class NullFrameBlender implements FrameBlender2 {
		@Override
		public void init(File lansatorFile, Magic magic) {}
		@Override
		public void init(IFrameBlender filestructure, Magic magic) {}
		@Override
		public BlendingInfo queryBlendingInfoForFrameId(float progress) { return null; }
	}

}
