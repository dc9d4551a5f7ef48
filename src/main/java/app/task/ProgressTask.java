/*
 * Runs an AsyncTask behind an indeterminate spinner dialog, which is created and shown in
 * onPreExecute and dismissed on completion or cancellation. The context is dropped once the dialog
 * exists, so executing the same instance again fails in onPreExecute. Cancelling the dialog
 * cancels the task without interrupting it, while any dismissal calls cancel(true). Progress
 * updates append a percentage to the message.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.util.ViewUtils;

import com.beltevik.lansator.R;

/**
 * The async task with in-built progressbar dialog. It will show progress
 * indefinitely until its marked as complete. The view is not canceled
 * accidentally.
 */
public abstract class ProgressTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	public Context context;
	public ProgressDialog dialog;

	public String message;

	public boolean cancelable = true;
	public boolean cancelOnTouchOutside = false;

	public Progress lastProgress = null;

	/** Initialize using a context */
	public ProgressTask(Context context) {
		this.context = context;
		this.cancelable = true;
		this.cancelOnTouchOutside = false;
		this.message = context.getString(R.string.m_PROCESSING);
	}

	@Override
	public void onCancelled() {
		// The dialog is only non-null after onPreExecute has run, so this relies on that order.
		if (dialog.isShowing())
			dialog.dismiss();
		dialog = null;
		super.onCancelled();
	}

	@Override
	public void onPostExecute(Result result) {
		super.onPostExecute(result);
		if (dialog.isShowing())
			dialog.dismiss();
		dialog = null;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		if (context == null) {
			throw new RuntimeException(
					"This async task can't be executed twice, please create a new instance");
		}
		dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		// Clearing the context here marks the instance as used, which the null check above depends
		// on.
		context = null;

		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setIndeterminate(true);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);

		if (cancelable) {
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ProgressTask.this.cancel(false);
				}
			});
		}
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				ProgressTask.this.cancel(true);
			}
		});

		dialog.show();

	}

	@Override
	public void onProgressUpdate(Progress... values) {
		super.onProgressUpdate(values);
		// Compares by reference, so the message is only rebuilt when a different progress object
		// arrives; a value of 40 shows the message followed by " (40%)".
		if (lastProgress != values[0]) {
			lastProgress = values[0];
			if (dialog.isShowing())
				dialog.setMessage(message + " (" + lastProgress + "%)");
		}
	}

}
