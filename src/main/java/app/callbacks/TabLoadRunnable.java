/*
 * Each run starts an explore fetch and, on success, stores the JSON reply in the tab activity's
 * pendingObject.
 */
package app.callbacks;

import app.util.AppUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.beltevik.lansator.activities.TabActivity;

import org.json.JSONObject;

public class TabLoadRunnable implements Runnable {

	public final TabActivity activity;

	public TabLoadRunnable(TabActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		AppUtils.fetchExplore(new Response.Listener() {
			@Override
			public void onResponse(Object o) {
				JSONObject response = (JSONObject) o;
				TabLoadRunnable.this.activity.pendingObject = response;
			}
		}, new Response.ErrorListener() {
			// Errors are ignored, so pendingObject keeps whatever it held before the fetch.
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		});
	}
}
