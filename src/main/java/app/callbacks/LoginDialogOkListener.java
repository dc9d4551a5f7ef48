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
		// The flag is set before onDialogConfirmed and refreshViews run, so both see it.
		// requestCode is stored but not read here.
		activity.dialogConfirmed = true;
		activity.onDialogConfirmed();
		activity.refreshViews();
	}
}
