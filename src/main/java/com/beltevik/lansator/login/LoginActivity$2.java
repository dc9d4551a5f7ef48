/*
 * Google API client connection callbacks with empty bodies, so a connection, or a suspension with
 * any cause code, triggers no action in LoginActivity.
 */
package com.beltevik.lansator.login;

import android.os.Bundle;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;

class LoginActivity$2 implements GoogleApiClient.ConnectionCallbacks {
    final LoginActivity loginActivity;

    LoginActivity$2(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
    public void onConnected(@Nullable Bundle bundle) {
    }

    @Override // com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
    public void onConnectionSuspended(int i) {
    }
}
