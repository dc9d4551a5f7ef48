/*
 * Receives Google API client connection failures for the login screen and ignores them; the
 * activity argument is not kept and nothing is reported.
 */
package app.callbacks;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import com.beltevik.lansator.activities.LoginActivity;

public class LoginConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
	public LoginConnectionFailedListener(LoginActivity loginActivity) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}
}
