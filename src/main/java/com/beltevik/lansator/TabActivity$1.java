/*
 * Runnable that makes one call, d(), on the owning activity's actionBar when run.
 */
package com.beltevik.lansator;

class TabActivity$1 implements Runnable {
	final TabActivity tabActivity;

	TabActivity$1(final TabActivity tabActivity) {
		this.tabActivity = tabActivity;
	}

	public void run() {
		this.tabActivity.actionBar.d();
	}
}
