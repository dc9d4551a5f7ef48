package app.callbacks;

import app.feed2.AppLog;
import app.util2.StringUtil;
import app.util.ViewUtils;

import app.net.n_2;
import app.net.s;

import com.beltevik.lansator.R;
import com.beltevik.lansator.activities.LoginActivity;

public class LoginErrorListener implements n_2.b_2 {

    public final LoginActivity activity;

    public LoginErrorListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(s error) {
        // Every error is shown as the no-connectivity message for 3000 ms, whatever the cause. The
        // progress is hidden and the error is logged.
        String errorMsg = activity.getResources().getString(
                R.string.m_NO_INTERNET_CONNECTIVITY);
        ViewUtils.showTimedDialog(activity, errorMsg, 3000);
        activity.showSignupProgress(false);
        AppLog.logDebug(LoginActivity.TAG, StringUtil.newBuilder("onErrorResponse ").append(error.toString()).toString());
    }
}
