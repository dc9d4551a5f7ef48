/*
 * Handles a failed login request. It clears the activity's in-progress flag so another request can
 * start, shows the no-connectivity message in a timed dialog and hides the progress indicator,
 * whatever the error was.
 */
package app.callbacks;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.beltevik.lansator.R;
import com.beltevik.lansator.activities.LoginActivity;

import app.util.ViewUtils;

public class LoginErrorHandler implements Response.ErrorListener {
	public final LoginActivity activity;

	public LoginErrorHandler(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		activity.requestInProgress = false;
		String errorMsg = activity.getResources().getString(
				R.string.m_NO_INTERNET_CONNECTIVITY);
		ViewUtils.showTimedDialog(activity, errorMsg, 3000);
		activity.setProgressVisible(false);
	}
}
