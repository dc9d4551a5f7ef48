/*
 * Keeps a long handle, which same-package code and subclasses read through getCPtr.
 */
package beltevik.vislib;

public class ProcessingCallback {
	protected ProcessingCallback(long cPtr, boolean cMemoryOwn) {
		swigCPtr = cPtr;
	}
	
	protected ProcessingCallback() {
		swigCPtr = 0;
	}

	/**
	 * Returns zero for a null wrapper.
	 */
	protected static long getCPtr(ProcessingCallback obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	private transient long swigCPtr;
}
