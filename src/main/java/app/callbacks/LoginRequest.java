/*
 * Sends a string request with the login activity's Weibo email, uid and access token, the fixed os
 * value "android" and, when present, the app device id, as form fields; responses and errors go to
 * the listeners given.
 */
package app.callbacks;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.activities.LoginActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Request whose form parameters carry the Weibo user held by the login activity.
 */
public class LoginRequest extends StringRequest {
	public final LoginActivity activity;

	public LoginRequest(LoginActivity activity, int method, String url, 
			Response.Listener responseListener, Response.ErrorListener errorListener) {
		super(method, url, responseListener, errorListener);

		this.activity = activity;
	}

	@Override
	public Map<String, String> getParams() {
		Map<String, String> params = new HashMap<String, String>();

		// All three Weibo fields are read only when Volley asks for the parameters, so weiboUser
		// must be set by then.
		params.put("email", activity.weiboUser.email);
		params.put("wbid", activity.weiboUser.uid);
		params.put("token", activity.weiboUser.accessToken);
		params.put("os", "android");
		// The id field is left out when the device id is null or empty.
		if (AppController.instance.getAppDeviceId() != null && !AppController.instance.getAppDeviceId().isEmpty())
			params.put("id", AppController.instance.getAppDeviceId());
		return params;
	}
}
