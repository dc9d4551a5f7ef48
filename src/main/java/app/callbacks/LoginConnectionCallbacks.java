/*
 * Receives Google API client connection events for the login screen but does nothing on connect or
 * suspension; the activity argument is not kept.
 */
package app.callbacks;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import com.beltevik.lansator.activities.LoginActivity;

public class LoginConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
	public LoginConnectionCallbacks(LoginActivity loginActivity) {
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnected(Bundle bundle) {
	}
}
