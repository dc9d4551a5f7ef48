/*
 * Turns a JSON reply into a count. On success, an "a" value containing "+" becomes 999; otherwise
 * its integer value is returned. An error flag logs out and redirects to login. Any other case,
 * including a JSON failure, returns 0.
 */
package app.task;

import com.beltevik.lansator.AppController;

import org.json.JSONException;
import org.json.JSONObject;

public class ParsedResultTask extends ResultTask {
	public ParsedResultTask(ResultListener listener) {
		super(listener);
	}

	@Override
	public Object doInBackground(JSONObject... params) {
		JSONObject result = params[0];
		try {
			if (result.getInt("success") > 0) {
				if (result.getString("a").contains("+")) {
					return 999;
				} else {
					return result.getInt("a");
				}
			} else if (result.getInt("error") > 0) {
				AppController.instance.logout();
				AppController.instance.checkLoginOrRedirect();
			}
		} catch (JSONException error) {
		}
		return 0;
	}

	@Override
	public void onPostExecute(Object result) {
		super.onPostExecute(result);
	}
}
