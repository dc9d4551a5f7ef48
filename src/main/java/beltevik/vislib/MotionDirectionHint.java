package beltevik.vislib;

import proguard.KeepNative;

/**
 * The direction with which the motion should happen
 */
@KeepNative
public enum MotionDirectionHint {
	/**
	 * Reported through ProcessFrameResult.motion_direction_hint, alongside the condition hint.
	 */
	MOTION_LEFT,
	MOTION_UP,
	MOTION_RIGHT,
	MOTION_DOWN
}
