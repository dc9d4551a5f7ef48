/*
 * Click handler that opens the settings screen after making the action bar solid.
 */
package com.beltevik.lansator;

import android.view.View;

import com.beltevik.lansator.util.ComponentUtils;

class TabActivity$14 implements View.OnClickListener {
	final TabActivity tabActivity;

	TabActivity$14(final TabActivity tabActivity) {
		this.tabActivity = tabActivity;
	}

	public void onClick(final View view) {
		TabActivity.setActionBarSolid(this.tabActivity);
		// The action bar changes on every tap, but settings opens only when no fragment tagged
		// "settings" exists, so repeated taps add one screen.
		if (tabActivity.getFragmentManager().findFragmentByTag("settings") == null) {
			ComponentUtils.transactionToSettingsFragment(tabActivity);
		}
	}
}
