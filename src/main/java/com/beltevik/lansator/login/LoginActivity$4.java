/*
 * Broadcast receiver that finishes LoginActivity on every broadcast it receives, ignoring the
 * intent's action and extras.
 */
package com.beltevik.lansator.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class LoginActivity$4 extends BroadcastReceiver {
    final LoginActivity loginActivity;

    LoginActivity$4(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        this.loginActivity.finish();
    }
}
