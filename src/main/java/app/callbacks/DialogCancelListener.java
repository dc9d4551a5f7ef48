/*
 * Cancels the dialog on any button press, whatever "which" is; the activity passed in is not kept.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.beltevik.lansator.activities.LoginActivity;

public class DialogCancelListener implements DialogInterface.OnClickListener {
	public DialogCancelListener(LoginActivity loginActivity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
