/*
 * Handles the server's reply to the signup check of email and username, read as JSON text. When
 * both are free it hands the kept email, username, password and name to the activity to request a
 * signup key. Otherwise it hides signup progress, clears old errors and marks the field that is
 * taken.
 */
package app.callbacks;

import android.widget.EditText;

import app.feed2.AppLog;

import com.android.volley.Response;

import com.beltevik.lansator.R;
import com.beltevik.lansator.activities.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailValidationListener implements Response.Listener {
    /**
     * Kept from construction only so they can be passed to requestSignupKey once both checks pass.
     */
    public final String email, username, password, name;
    public final LoginActivity activity;

    public EmailValidationListener(LoginActivity activity, String email,
            String username, String password, String name) {
        this.activity = activity;
        this.email = email;
        this.username = username;
        this.password = password;
        this.name = name;
    }

    @Override
    public void onResponse(Object o) {
        String response = (String) o;
        AppLog.logDebug(LoginActivity.TAG, "validateEmailAndUsername onResponse " + response);
        // A null response, or a "success" value of zero or less, hides the signup progress
        // without setting any field error.
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getInt("success") > 0) {
                    // "e" and "u" count as free only when exactly 1. A missing key throws
                    // JSONException, which ends in the catch below and hides progress.
                    boolean isEmailValid = (jsonObject.getInt("e") == 1)?
                    true : false;
                    boolean isUserValid = (jsonObject.getInt("u") == 1) ?
                    true : false;
            EditText field;
            // The username is checked first, so when both are taken, as with e=0 and u=0, only the
            // username error is shown.
            if (!isUserValid) {
                activity.setSignupProgress(false);
                LoginActivity.clearErrors(activity);
                LoginActivity.getSignupUsername(activity).setError(activity.getResources().
                        getString(R.string.m_SIGNIN_CREATE_NEW_ACCOUNT_ALREADY_EXISTS));
                field = LoginActivity.getSignupUsername(activity);
            } else if (!isEmailValid) {
                activity.setSignupProgress(false);
                LoginActivity.clearErrors(activity);
                LoginActivity.getSignupEmail(activity).setError(activity.getResources().
                        getString(R.string.m_SIGNIN_CREATE_NEW_EMAIL_ALREADY_EXISTS));
                field = LoginActivity.getSignupEmail(activity);
            } else {
                // Returning here skips requestFocus, and signup progress is not hidden on this
                // path.
                activity.requestSignupKey(email, username, password, name);
                return;
            }
            // Focus goes to whichever field received the error.
            field.requestFocus();
                } else {
                    activity.setSignupProgress(false);
                }
            } catch (JSONException j) {
                AppLog.logException(j);
        activity.setSignupProgress(false);
            }
        } else {
            activity.setSignupProgress(false);
        }
    }
}
