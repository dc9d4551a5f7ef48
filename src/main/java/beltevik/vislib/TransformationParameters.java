package beltevik.vislib;

import proguard.KeepNative;

/**
 * Java wrapper around a native set of transformation parameters (translation, scale and rotation).
*/
@KeepNative
public class TransformationParameters
{
	public transient long cPtr;
	/**
	 * Decides whether delete frees the native object. Borrowed pointers must use false.
	 */
	public transient boolean cMemOwn;

	public TransformationParameters(long cPtr, boolean cMemOwn)
	{
		this.cMemOwn = cMemOwn;
		this.cPtr = cPtr;
	}

	/**
	 * Creates native parameters from the given values. The default constructor creates the identity instead.
	 */
	public TransformationParameters(double x, double y, double scale, double theta)
	{
		// Takes ownership of the newly created native object, so delete or finalization frees it.
		this(createNative(x, y, scale, theta), true);
	}

	public TransformationParameters()
	{
		// Same ownership as the value constructor, but the native object is the identity.
		this(createNativeIdentity(), true);
	}

	/**
	 * Use this function when you are done with the object and want to destroy it explicitly. If this instance owns the
	 * native object, the native object is deleted right away.
	 */
	public synchronized void delete()
	{
		if (cPtr != 0)
		{
			if (cMemOwn)
			{
				// Ownership is dropped and cPtr zeroed, so later delete or finalize calls are
				// no-ops.
				cMemOwn = false;
				deleteNative(cPtr);
			}
			cPtr = 0;
		}
	}

	/**
	 * Releases the native object when this instance is garbage collected.
	 */
	@Override
	public void finalize()
	{
		delete();
	}

	/**
	 * This function returns the associated native pointer, or 0 for null.
	 */
	public static long getCPtr(TransformationParameters obj)
	{
		return (obj == null) ? 0 : obj.cPtr;
	}

	public double getScale()
	{
		// Getters pass cPtr unchecked. After delete they hand 0 to native code.
		return getScale(cPtr);
	}

	public double getTheta()
	{
		return getTheta(cPtr);
	}

	/**
	 * Returns a CVTransform from the defined parameters
	 * 
	 * @return the transform, owning its native object
	 */
	public CVTransform getTransformForParameters()
	{
		// The CVTransform is marked as owner, so its own delete frees the returned native object.
		return new CVTransform(getTransformForParameters(cPtr), true);
	}

	public double getX()
	{
		return getX(cPtr);
	}

	public double getY()
	{
		return getY(cPtr);
	}

	/**
	 * This is the native creation function which creates the native transformation parameters.
	 * 
	 * @return The reference to the c++ object
	 */
	public final native static long createNative(double x, double y, double scale, double theta);

	public final native static long createNativeIdentity();

	public final native static void deleteNative(long cptr);

	public final native static double getScale(long cptr);

	public final native static double getTheta(long cptr);

	public final native static long getTransformForParameters(long cptr);

	public final native static double getX(long cptr);

	public final native static double getY(long cptr);

}
