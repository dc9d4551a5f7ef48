/*
 * Runnable that polls notifications and reposts itself 20 s later, first removing pending copies
 * so only one stays queued.
 */
package com.beltevik.lansator;

class TabActivity$6 implements Runnable {
	final TabActivity tabActivity;

	TabActivity$6(final TabActivity tabActivity) {
		this.tabActivity = tabActivity;
	}

	public void run() {
		tabActivity.pollNotifications();
		tabActivity.getHandler().removeCallbacks(this);
		tabActivity.getHandler().postDelayed(this, 20000L);
	}
}
