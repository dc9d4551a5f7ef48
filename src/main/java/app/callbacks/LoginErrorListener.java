/*
 * Handles a failed signup request by showing the no-connectivity message in a timed dialog and
 * hiding signup progress, for any kind of error.
 */
package app.callbacks;

import app.feed2.AppLog;
import app.util2.StringUtil;
import app.util.ViewUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.beltevik.lansator.R;
import com.beltevik.lansator.activities.LoginActivity;

public class LoginErrorListener implements Response.ErrorListener {

    public final LoginActivity activity;

    public LoginErrorListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        String errorMsg = activity.getResources().getString(
                R.string.m_NO_INTERNET_CONNECTIVITY);
        ViewUtils.showTimedDialog(activity, errorMsg, 3000);
        activity.setSignupProgress(false);
        // The real error text goes only to the debug log; the user sees the same connectivity
        // message for every failure.
        AppLog.logDebug(LoginActivity.TAG, StringUtil.newBuilder("onErrorResponse ").append(error.toString()).toString());
    }
}
