package beltevik.vislib;

import proguard.KeepNative;

@KeepNative
public class MeshRendering {

	/**
	 * Computes mesh data for a given frame id and a directory (with unprocessed Lansator).
	 */
	public static MeshData computeMeshDataForFrameId(int idx, String directory) {
		// true is the SWIG ownership flag, so the MeshData wrapper takes over the returned native
		// object.
		return new MeshData(computeMeshDataForFrameId__SWIG_0(idx, directory), true);
	}

	public static final native long computeMeshDataForFrameId__SWIG_0(int idx, String directory);

}
