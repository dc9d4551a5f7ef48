package app.callbacks;

import com.android.volley.Response;
import b.b.b.u.j_2;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.activities.LoginActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Request whose form parameters carry the credentials held by the login activity.
 */
public class LoginRequest extends j_2 {
	public final LoginActivity activity;

	public LoginRequest(LoginActivity activity, int method, String url, 
			Response.Listener responseListener, Response.ErrorListener errorListener) {
		super(method, url, responseListener, errorListener);

		this.activity = activity;
	}

	@Override
	public Map<String, String> c() {
		Map<String, String> params = new HashMap<String, String>();

		params.put("email", activity.credentials.email);
		params.put("wbid", activity.credentials.wbid);
		params.put("token", activity.credentials.token);
		params.put("os", "android");
		// "id" is sent only when a non-empty device id exists; otherwise the key is absent.
		if (AppController.instance.getAppDeviceId() != null && !AppController.instance.getAppDeviceId().isEmpty())
			params.put("id", AppController.instance.getAppDeviceId());
		return params;
	}
}
