/*
 * Tab listener that keeps one fragment per tab slot and switches between them by hiding and
 * showing them. Unselecting a tab opens a transaction that hides its fragment. The next selection
 * adds or shows the new fragment in that same transaction and commits it. Tab 2 gets no fragment
 * here.
 */
package com.beltevik.lansator;

import android.app.Fragment;
import android.app.FragmentTransaction;
import com.google.android.material.tabs.TabLayout;

import com.beltevik.lansator.Activity.ActivityFragment;
import com.beltevik.lansator.explore.ExploreNewFragment;

class TabActivity$5 implements TabLayout.OnTabSelectedListener {
	final TabActivity tabActivity;
	/**
	 * Index of the last unselected or reselected tab, or -1 before any; a value of 2 marks the
	 * next selection as a return from tab 2.
	 */
	private int previousTab;
	private Fragment[] mFragment;
	/**
	 * This is left open by onTabUnselected and committed by the next onTabSelected, so one commit
	 * both hides the old tab and shows the new one.
	 */
	private FragmentTransaction fragmentTransaction;

	TabActivity$5(final TabActivity tabActivity) {
		this.tabActivity = tabActivity;
		this.previousTab = -1;
		this.mFragment = new Fragment[5];
	}

	public void onTabReselected(final TabLayout.Tab tab) {
		// Setting this to the same index makes handleFragmentChange receive true; reselecting tab
		// 2 sets it to 2, so nothing happens.
		this.previousTab = tab.c();
		this.onTabSelected(tab);
	}

	public void onTabSelected(final TabLayout.Tab tab) {
		// While previousTab is 2, a selection is not routed.
		if (this.previousTab != 2) {
			if (tab.c() == 2) {
				this.fragmentTransaction.commit();
				this.fragmentTransaction = null;
				tabActivity.handleFragmentChange(tab.c(), true);
				if (this.previousTab != -1) {
					tabActivity.tabLayout.a(this.previousTab, 0.0f, false);
					tabActivity.tabLayout.c(this.previousTab).e();
				}
			} else {
				// When no unselect came first, as on the first selection or a reselection, a
				// transaction is started here.
				if (this.fragmentTransaction == null) {
					this.fragmentTransaction = tabActivity.fragmentManager.beginTransaction();
				}
				if (this.mFragment[tab.c()] == null) {
					switch (tab.c()) {
						case 0: {
							this.mFragment[tab.c()] = new FeedFragment();
							break;
						}
						case 1: {
							this.mFragment[tab.c()] = new ExploreNewFragment();
							break;
						}
						case 3: {
							this.mFragment[tab.c()] = new ActivityFragment();
							break;
						}
						case 4: {
							this.mFragment[tab.c()] = new OwnProfileFragment();
							break;
						}
					}
					// The tag is the tab index, so tab 3 is added as "3".
					this.fragmentTransaction.add(R.id.activity_tab_container, this.mFragment[tab.c()], String.valueOf(tab.c()));
				} else {
					this.fragmentTransaction.show(this.mFragment[tab.c()]);
					this.fragmentTransaction.attach(this.mFragment[tab.c()]);
					this.mFragment[tab.c()].onResume();
				}
				this.fragmentTransaction.commit();
				this.fragmentTransaction = null;
				tabActivity.handleFragmentChange(tab.c(), this.previousTab == tab.c());
			}
		} else if (this.mFragment[tab.c()] != null) {
			// The tab restored after the camera tab is not routed again, but its fragment, hidden by
			// that tab's commit, is shown again.
			tabActivity.fragmentManager.beginTransaction().show(this.mFragment[tab.c()]).commit();
			this.mFragment[tab.c()].onResume();
		}
	}

	public void onTabUnselected(final TabLayout.Tab tab) {
		if (tab.c() != 2) {
			this.fragmentTransaction = tabActivity.fragmentManager.beginTransaction();
			if (this.mFragment[tab.c()] != null) {
				this.fragmentTransaction.hide(this.mFragment[tab.c()]);
				this.mFragment[tab.c()].onPause();
			}
		}
		this.previousTab = tab.c();
	}
}
