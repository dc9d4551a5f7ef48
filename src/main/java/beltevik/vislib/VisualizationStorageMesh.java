/*
 * Carries a long handle, read back through getCPtr.
 */
package beltevik.vislib;

public class VisualizationStorageMesh {
	protected VisualizationStorageMesh(long cPtr, boolean cMemoryOwn) {
		swigCPtr = cPtr;
	}
	
	protected VisualizationStorageMesh() {
		swigCPtr = 0;
	}

	protected static long getCPtr(VisualizationStorageMesh obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	/**
	 * Because the field is transient, Java serialization skips it, and a deserialized copy holds
	 * zero.
	 */
	private transient long swigCPtr;
}
