/*
 * Connection-failure listener for the Google API client; its body is empty, so a failed connection
 * triggers no action here and the ConnectionResult is not read.
 */
package com.beltevik.lansator.login;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

class LoginActivity$3 implements GoogleApiClient.OnConnectionFailedListener {
    final LoginActivity loginActivity;

    LoginActivity$3(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }
}
