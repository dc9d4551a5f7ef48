/*
 * Turns scroll gestures into display-control actions. An optional listener may consume the scroll
 * first. Otherwise, with swipe and touch enabled, it switches fast sensor sampling on when the
 * gesture starts and off when it ends, and records the drag. It then passes the scroll to the
 * input processor when motion and swipe are enabled.
 */
package app.lansator.control;

import android.view.MotionEvent;

import app.common.GestureDetector2;

public class SwipeGestureListener implements GestureDetector2.GestureListener {
	public final LansatorDisplayControl displayControl;

	public SwipeGestureListener(LansatorDisplayControl controller) {
		this.displayControl = controller;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScroll(float x, float y, MotionEvent source, MotionEvent child, GestureDetector2.GestureState state) {
		LansatorDisplayControl.DisplayListener listener = displayControl.listener;
		// The listener must be a LansatorBaseView.ScrollHandler; returning true consumes the scroll
		// entirely.
		if(listener != null && ((LansatorBaseView.ScrollHandler)listener).handleScroll(x, y, source, child, state)) {
			return;
		}

 		if (displayControl.swipeEnabled && displayControl.touchEnabled) {

			// Request the higher frequency sensor events while the user is swiping
			if (GestureDetector2.GestureState.HAS_STARTED == state) {
				displayControl.sensorController.setFastSampling(true);
			} else if (GestureDetector2.GestureState.HAS_ENDED == state) {
				displayControl.sensorController.setFastSampling(false);
			}

            displayControl.sendScroll(x, y);
		}

		// Locks the same monitor that the display control's synchronized methods hold, so the
		// controller check and the call see a consistent state.
		synchronized(displayControl) {
			if(displayControl.controller != null && displayControl.motionEnabled && displayControl.swipeEnabled) {
				displayControl.controller.onSwipe(x, y, state);
			}
		}
	}

	public void onDown(float x, float y, MotionEvent source) {
	}
}
