/*
 * Runnable that builds a descriptor from a successful reply, dismisses the waiting toast and opens
 * the item fullscreen.
 */
package com.beltevik.lansator;

import org.json.JSONException;
import org.json.JSONObject;

class TabActivity$2$1 implements Runnable {
	final TabActivity$2 outer;
	final JSONObject response;

	TabActivity$2$1(final TabActivity$2 outer, final JSONObject response) {
		this.outer = outer;
		this.response = response;
	}

	public void run() {
		try {
			// The descriptor is built before the toast is cancelled, so a parse failure leaves the
			// toast up and is only logged.
			final LansatorDescriptor lansatorDescriptor = new LansatorDescriptor(response);
			outer.toast.cancel();
			outer.tabActivity.gotoFullscreenWithLOWLansator(lansatorDescriptor);
		} catch (JSONException e) {
			DLog.printErrorWithStackTrace(e);
		}
	}
}
