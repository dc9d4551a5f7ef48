/*
 * Applies the profile in a JSON share response to the app-wide controller, then has the share
 * activity's panel rebind it. With no panel present, only the app-wide profile changes.
 */
package app.callbacks;

import app.share2.SharePanel;

import com.android.volley.Response;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.activities.ShareInterfaceActivity;

import org.json.JSONObject;

public class ShareResponseListener implements Response.Listener {
	public final ShareInterfaceActivity activity;

	public ShareResponseListener(ShareInterfaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResponse(Object o) {
		JSONObject response = (JSONObject) o;
		AppController.instance.applyProfile(response);

		SharePanel presenter = activity.presenter;
		if (presenter != null) presenter.bindProfile();
	}
}
