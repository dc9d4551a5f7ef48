/*
 * Background task that fetches the current Firebase Instance ID token and, when it is non-null and
 * non-empty, hands it to PushRegistrar.registerDevice. A status string, or the message of a
 * RuntimeException, is returned and logged as a warning on the main thread when the task ends.
 */
package app.util;

import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;

import app.feed2.AppLog;
import app.util2.StringUtil;

public final class RegisterTask extends AsyncTask<Void, Object, Object> {

    @Override
    protected String doInBackground(Void... params) {
        String msg;
        try {
            final String token = FirebaseInstanceId.getInstance().getToken();
            msg = "Device registered, registration ID=" + token;

            if (token != null && !token.isEmpty())
                PushRegistrar.registerDevice(token);
        } catch (RuntimeException exception) {
            msg = StringUtil.newBuilder("Error :").append(exception.getMessage()).toString();
        }
        return msg;
    }

    @Override
    protected void onPostExecute(Object msg) {
        AppLog.logWarning(PushRegistrar.getLogTag(), "onPostExecute: " + msg);
    }
}
