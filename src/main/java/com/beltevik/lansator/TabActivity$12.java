/*
 * Runnable that scrolls the active feed list back to its top.
 */
package com.beltevik.lansator;

import com.beltevik.lansator.AppController;

class TabActivity$12 implements Runnable {
	final TabActivity tabActivity;

	TabActivity$12(final TabActivity tabActivity) {
		this.tabActivity = tabActivity;
	}

	/**
	 * The active feed fragment must be a FeedFragment; any other type fails the cast.
	 */
	public void run() {
		((FeedFragment) AppController.getInstance().getActiveFeedFragment()).listViewScrollToTop();
	}
}
