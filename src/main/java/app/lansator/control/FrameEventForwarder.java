/*
 * Passes each motion frame to the display control's input processor, but only while that control
 * has a controller and swiping is enabled.
 */
package app.lansator.control;

import app.render.motion.MotionState;
import app.telemetry.MotionListener;

public class FrameEventForwarder implements MotionListener {
	public final LansatorDisplayControl controllerRef;

	public FrameEventForwarder(LansatorDisplayControl controller) {
		this.controllerRef = controller;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onFrame(MotionState state) {
		synchronized(controllerRef) {
			if (controllerRef.controller != null && controllerRef.swipeEnabled) {
				controllerRef.controller.onSensorEvent(state);
			}
		}
	}
}
