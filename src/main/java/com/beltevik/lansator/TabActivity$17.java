/*
 * Background task that turns a notification-count reply into a number and shows it on the tab
 * badge. The reply is read off the UI thread. onPostExecute then updates the badge and stores the
 * count in TabActivity.newNotifications.
 */
package com.beltevik.lansator;

import android.os.AsyncTask;
import com.google.android.material.tabs.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.beltevik.lansator.AppController;

import org.json.JSONException;
import org.json.JSONObject;

class TabActivity$17 extends AsyncTask<JSONObject, Void, Integer> {
	final TabActivity tabActivity;

	TabActivity$17(final TabActivity tabActivity) {
		this.tabActivity = tabActivity;
	}

	protected Integer doInBackground(final JSONObject... array) {
		final JSONObject jsonObject = array[0];
		try {
			if (jsonObject.getInt("success") > 0) {
				int int1;
				// A count containing "+" becomes 999, which the badge later shows as "25+".
				if (jsonObject.getString("a").contains("+")) {
					int1 = 999;
				} else {
					int1 = jsonObject.getInt("a");
				}
				if (jsonObject.has("b")) {
				}
				return int1;
			}
			// If success is not set but an error flag is, the session is ended and login is
			// requested again; the result stays 0.
			if (jsonObject.getInt("error") > 0) {
				AppController.getInstance().logout();
				AppController.getInstance().isLoggedElseDoLogin();
			}
		} catch (final JSONException ex) {
		}
		// A missing key, a non-numeric count without "+", or both flags at zero all end here as 0.
		return 0;
	}

	protected void onPostExecute(final Integer n) {
		// 0 hides the bubble; a negative count changes nothing on screen but is still stored.
		if (n != 0) {
			if (n > 0 && tabActivity.tabLayout != null) {
				final TabLayout.Tab tab = tabActivity.tabLayout.c(3);
				if (tab != null && tab.a() != null) {
					final TextView textView = (TextView) tab.a().findViewById(R.id.notification_count);
					if (textView != null) {
						// For example, 7 shows "7", while 30 or 999 shows "25+".
						if (n > 25) {
							textView.setText("25+");
						} else {
							textView.setText("" + n);
						}
					}
					final View viewById = tab.a().findViewById(R.id.notification_bubble);
					if (viewById != null) {
						viewById.setVisibility(View.VISIBLE);
					}
				}
			}
		} else {
			tabActivity.hideNotificationsBubble();
		}
		TabActivity.newNotifications = n;
		super.onPostExecute(n);
	}
}
