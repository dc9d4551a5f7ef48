package app.callbacks;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.beltevik.lansator.activities.TabActivity;

/**
 * The activity argument is not kept, and errors are ignored.
 */
public class TabErrorListener implements Response.ErrorListener {
	public TabErrorListener(TabActivity tabActivity) {
	}

	@Override
	public void onErrorResponse(VolleyError error) {
	}
	

}
