package app.callbacks;

import android.content.DialogInterface;

import com.beltevik.lansator.activities.LoginActivity;

public class LoginDialogOkListener implements DialogInterface.OnClickListener {
	public final LoginActivity activity;
	public final int requestCode;

	public LoginDialogOkListener(LoginActivity loginActivity, int requestCode) {
		this.activity = loginActivity;
		this.requestCode = requestCode;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Once confirmed, later retries go to the signup form without asking. As on that direct
		// path, any Weibo user is dropped so the form is filled from the credentials.
		// requestCode is stored but not read here.
		activity.showSignupDirectly = true;
		activity.clearWeiboUser();
		activity.showSignupFragment();
	}
}
