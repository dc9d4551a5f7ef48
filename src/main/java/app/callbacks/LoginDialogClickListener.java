package app.callbacks;

import android.content.DialogInterface;

import com.beltevik.lansator.activities.LoginActivity;

/**
 * The activity argument is not kept, and a click does nothing.
 */
public class LoginDialogClickListener implements DialogInterface.OnClickListener {
	public LoginDialogClickListener(LoginActivity loginActivity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

}
