package com.beltevik.lansator.Viewer;

// Provides the ability to obtain MotionPacket when they are available
public interface MotionListener
{
	/**
	 * Called each time a motion packet becomes available.
	 */
	public void onMotionAvailable( MotionManager.MotionPacket motionPacket );
}
