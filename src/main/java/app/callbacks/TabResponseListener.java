package app.callbacks;

import app.util.AbTests;

import app.util.AppUtils;
import com.android.volley.Response;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.activities.TabActivity;

import org.json.JSONObject;

public class TabResponseListener implements Response.Listener {
	public final TabActivity activity;

	public TabResponseListener(TabActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onResponse(Object o) {
		JSONObject response = (JSONObject) o;
		// The profile is applied first, then the flags of the same response, then the
		// icon is refreshed.
		AppController.instance.applyProfile(response);
		AbTests.applyFlagString(AppUtils.abFlagString(response));
		activity.refreshProfileIcon();
	}
}
