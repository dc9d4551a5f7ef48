/*
 * Handles the login reply. It ends the request state, reads the JSON, and on a positive "success"
 * saves a profile built from the reply and the Weibo email, then opens the main screen. A reply
 * without the user fields is read as an error instead, shown on the login field or leading to
 * signup.
 */
package app.callbacks;

import app.feed2.AppLog;
import app.model2.UserProfile;

import com.android.volley.Response;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.activities.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponseListener implements Response.Listener {
	public final LoginActivity activity;

	public LoginResponseListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResponse(Object o) {
		String response = (String) o;
		activity.requestInProgress = false;
		activity.setProgressVisible(false);

		// An unparsable reply leaves this object empty, so every read below throws and only
		// logging happens.
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject = new JSONObject(response);
		}
		catch(JSONException j)
		{

            AppLog.logException(j);
		}
		int success = 0;
		String username = "";
		String access_token = "";
		String name = "";
		try
		{
			success = jsonObject.getInt("success");
			username =  jsonObject.getString("username");
			access_token = jsonObject.getString("access_token");
			name =  jsonObject.getString("name");
		}  
		catch(JSONException j)
		{
			// "success" is read again here. "error" must exist, though its value is unused, or the
			// "k" branch is skipped.
			try
			{
				success = jsonObject.getInt("success");
				jsonObject.getInt("error");
				String msg = "";
				try
				{
					msg = jsonObject.getString("msg");
				}  
				catch(JSONException e)
				{

				}
				// A positive "k" puts the message on the login field and focuses it. Otherwise the
				// signup form is shown, filled from the Weibo user.
				if(jsonObject.getInt("k") > 0)
				{
					activity.loginEmail.setError(msg);
					activity.loginEmail.setFocusableInTouchMode(true);
					activity.loginEmail.requestFocus();
					activity.loginEmail.requestFocusFromTouch();
				}else{
					activity.showSignupFragment();
				}
			}  
			catch(JSONException e)
			{

                AppLog.logException(e);
			}

		}
		// Fields not read keep their empty defaults, so the profile holds whatever strings were
		// read before any exception.
		if(success > 0)
		{
			UserProfile profile = new UserProfile();
			profile.email = activity.weiboUser.email;
			profile.token = access_token;
			profile.displayName = name;
			profile.username = username;
			AppController.instance.setUserProfile(profile);

			LoginActivity.launchMainScreen(activity);
		}
	}
}
