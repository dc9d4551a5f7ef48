/*
 * Handles the server's reply to a sent push token. The reply is cast to a String and parsed as
 * JSON, and the token this listener was built with is saved only when the "success" field is
 * greater than zero. Bad JSON or a missing field is logged, and nothing is saved.
 */
package app.util;

import com.beltevik.lansator.AppController;

import org.json.JSONException;
import org.json.JSONObject;

import app.feed2.AppLog;

public final class RegistrationResponseListener implements com.android.volley.Response.Listener {
    public final String registrationId;

    @Override
    public void onResponse(Object response) {
        final String jsonResponse = (String) response;

        try {
            if(new JSONObject(jsonResponse).getInt("success") > 0)
                PushRegistrar.saveRegistrationId(AppController.instance.getApplicationContext(), registrationId);
        }
        catch (JSONException exception){
            AppLog.logException(exception);
        }
    }

    public RegistrationResponseListener(String registrationId) {
        this.registrationId = registrationId;
    }
}
