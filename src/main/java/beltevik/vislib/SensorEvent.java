package beltevik.vislib;

import proguard.KeepNative;

/** Class that abstracts the attitude of the device so that it can be passed to the
 * native implementation.
 */
@KeepNative
public class SensorEvent
{
	/**
	 * Selects how data is read. Native code uses its ordinal, per the note on Type.
	 */
	public SensorEvent.Type type;

	/* Ordinals are read by the native code, so the order matters. */
	@KeepNative
	public static enum Type
	{
		ATTITUDE,
		ROTATION_RATE,
		GRAVITY,
		USER_ACCELERATION,
		MAGNETIC_FIELD
	}

	public double timestamp;

	public double data[];
}
