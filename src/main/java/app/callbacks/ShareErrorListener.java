/*
 * Receives share request errors and ignores them, so a failure leaves the share screen unchanged;
 * the activity is not kept.
 */
package app.callbacks;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.beltevik.lansator.activities.ShareInterfaceActivity;

public class ShareErrorListener implements Response.ErrorListener {
	public ShareErrorListener(ShareInterfaceActivity shareInterfaceActivity) {
    }

	@Override
	public void onErrorResponse(VolleyError error) {
	}

}
