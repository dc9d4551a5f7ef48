/*
 * Base task for subclasses that turn a JSON object into a result. On completion, the result is
 * cast to Integer and used to update the badge of the listener's activity, with the listener cast
 * to TabListener. Failures of either cast are logged, not thrown.
 */
package app.task;

import android.os.AsyncTask;

import app.callbacks.TabListener;
import app.feed2.AppLog;

import org.json.JSONObject;

public class ResultTask extends AsyncTask<JSONObject, Void, Object> {
	public interface ResultListener {
	}

	public ResultListener listener;

	@Override
	protected Object doInBackground(JSONObject... params) {
		throw new AbstractMethodError();

	}

	public ResultTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPostExecute(Object result) {
		super.onPostExecute(result);

		if (listener != null) {
			try {
				((TabListener)listener).activity
						.updateBadge((Integer) result);
			} catch (Exception e) {
				AppLog.logException(e);
			}
		}
	}
}
