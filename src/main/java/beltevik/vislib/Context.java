/*
 * Wraps a long handle, using zero when no object is given.
 */
package beltevik.vislib;

public class Context {
	protected Context(long cPtr, boolean cMemoryOwn) {
		swigCPtr = cPtr;
	}
	
	protected Context() {
		swigCPtr = 0;
	}

	/**
	 * Returns zero for a null wrapper, matching what the no-argument constructor stores.
	 */
	protected static long getCPtr(Context obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	private transient long swigCPtr;
}
