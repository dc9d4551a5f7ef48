/*
 * Passes image buffers of a given width and height to a native HDR composer that writes its result
 * to out_path.
 */
package beltevik.vislib;

import java.nio.ByteBuffer;

public class HDRUtils {
	// Composes without response weights.
	public static void composeHdrBuffers(int width, int height, ByteBuffer[] images, String out_path) {
		composeHDR(width, height, images, null, out_path);
	}

	public static native void composeHDR(
			int width, int height,
			ByteBuffer[] image,
			float[] response_weights,
			String out_path);
}
