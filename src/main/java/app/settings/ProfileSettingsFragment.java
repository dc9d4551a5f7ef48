package app.settings;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.EditTextPreferenceDialogFragmentCompat;
import androidx.preference.Preference;

import app.api.KeyValueRequest;
import app.util.AppUtils;
import app.feed2.AppLog;
import app.model.Vacant;
import app.util.ViewUtils;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.views.preferences.CustomEditDescriptionPreference;
import com.beltevik.lansator.views.preferences.CustomEditTextPreference;
import com.beltevik.lansator.views.preferences.CustomHeaderPreference;

public class ProfileSettingsFragment extends PreferencesFragment {

    public static final String TAG5 = ProfileSettingsFragment.class.getSimpleName();

    @Override
    public void startPreferences2() {
        // Elapsed time for this setup is logged at the end of the method, in milliseconds.
        final long startTimeMs = System.currentTimeMillis();

        String userEmail;

        final CustomHeaderPreference headerPrefs = (CustomHeaderPreference) a((CharSequence) "header");
        headerPrefs.setNavigator(navigator);
        headerPrefs.setImageUrl(AppController.userProfile.thumbnail);
        headerPrefs.setActivity(this);
        b0.getAdapter().c(0);

        final EditTextPreference userNamePrefs = (EditTextPreference) a((CharSequence) "username");
        final EditTextPreference userFullName_Prefs = (EditTextPreference) a((CharSequence) "name");
        final EditTextPreference userEmail_Prefs = (EditTextPreference) a((CharSequence) "email");
        final CustomEditDescriptionPreference descriptionPrefs = (CustomEditDescriptionPreference) a((CharSequence) "desc");

        String user_name = appPrefs.getUsername();

        String storedUserName = appPrefs.getLoginPreferences().preferences.getString("NameKey", "");
        userEmail = appPrefs.getLoginPreferences().preferences.getString("emailKey", "");
        String aboutYourSelfText = AppController.userProfile.description;

        userNamePrefs.d(user_name);
        userNamePrefs.b((CharSequence) user_name);

        userNamePrefs.a(ViewUtils.getTintedDrawable(p(), R.drawable.ico_profile_circle,
                ViewUtils.resolveThemeColor(p(), android.R.attr.textColorSecondary)));
        // The full name is shown only when it is non-empty and differs from the username.
        // Otherwise the field is blanked and a grey hint takes its place.
        if (!storedUserName.equals(user_name) && !storedUserName.isEmpty()){
            userFullName_Prefs.d(storedUserName);
            userFullName_Prefs.b((CharSequence) storedUserName);
        }else {
            userFullName_Prefs.d("");
            userFullName_Prefs.b((CharSequence) "");
            Spanned hint = Html.fromHtml("<font color='" + "grey" + "'>" + D().getString(R.string.m_FULL_NAME) + "</font>");
            userFullName_Prefs.a(hint);
        }
        userFullName_Prefs.a(ViewUtils.getTintedDrawable(p(), R.drawable.ico_account_card_details,
                ViewUtils.resolveThemeColor(p(), android.R.attr.textColorSecondary)));
        userEmail_Prefs.d(userEmail);
        userEmail_Prefs.b((CharSequence) userEmail);
        userEmail_Prefs.a(ViewUtils.getTintedDrawable(p(), R.drawable.ico_email,
                ViewUtils.resolveThemeColor(p(), android.R.attr.textColorSecondary)));

        // A missing or empty description is replaced with the default text, and that text is also
        // sent to the server. So each visit with no description issues a request.
        if (aboutYourSelfText == null || aboutYourSelfText.length() == 0){
            aboutYourSelfText = a(R.string.m_SETTINGS_LITTLE_ABOUT_YOURSELF);
            String key = "description";
            String val = aboutYourSelfText;
            saveProfileValue(key, val);
        }
        descriptionPrefs.d(aboutYourSelfText);
        descriptionPrefs.b((CharSequence) aboutYourSelfText);
        descriptionPrefs.a(ViewUtils.getTintedDrawable(p(), R.drawable.ico_bio,
                ViewUtils.resolveThemeColor(p(), android.R.attr.textColorSecondary)));
        // A username is saved only through the server. Returning false keeps the old local value
        // until the success callback in saveProfileValue sees the change.
        userNamePrefs.a(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean a(Preference preference, Object newValue) {
                String note = "";

                // Names of 0 to 2 characters are rejected with a toast, and nothing is sent.
                if (newValue.toString().length() < 3) {
                    note = D().getString(R.string.m_CREATEPROFILE_NAME_TOO_SHORT);
                    AppUtils.showToast(i(), note);
                    return false;
                }

                // the preference is updated once the server confirms the change
                String val = newValue.toString();
                String key = "username";
                saveProfileValue(key, val);
                return false;
            }
        });
        userFullName_Prefs.a(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean a(Preference preference, Object newValue) {
                String value = newValue.toString();
                // A full name equal to the gallery key is refused, and nothing is saved.
                if (value.equals(AppController.instance.getGalleryKey())) {
                    String text = D().getString(R.string.m_USERNAME_FULLNAME_MUST_BE_DIFFERENT);
                    AppUtils.showToast(i(), text);
                    return false;
                } else {
                    preference.b((CharSequence) value);
                }
                // A non-empty name leaves the summary as an empty string. An empty name gets a
                // grey "enter your name" hint instead.
                CharSequence summary = "";
                if (value.isEmpty()){
                    StringBuilder s = new StringBuilder().append("<font color='").append("grey").append("'>");
                    summary = s.append(D().getString(R.string.m_ENTER_YOUR_NAME)).append("</font>").toString();
                    summary = Html.fromHtml((String) summary);
                }
                preference.a(summary);

                String key = "name";

                saveProfileValue(key, value);
                // Unlike the username, the full name is accepted locally right away, without
                // waiting for the server reply.
                return true;
            }
        });

        userEmail_Prefs.a(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean a(Preference preference, Object newValue) {
                // An invalid address is refused without any message to the user.
                boolean valid = isValidEmail(newValue.toString());
                if (!valid) {
                    return false;
                }
                preference.b((CharSequence) newValue.toString());
                String key = "email";
                String val = newValue.toString();
                saveProfileValue(key, val);
                return true;
            }
        });

        descriptionPrefs.a(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean a(Preference preference, Object newValue) {
                String val;
                // Clearing the description falls back to the default text, and the default is
                // saved to the server like any other value.
                if (newValue.toString() != null && newValue.toString().length() != 0) {
                    val = newValue.toString();
                } else {
                    val = ProfileSettingsFragment.this.a(R.string.m_SETTINGS_LITTLE_ABOUT_YOURSELF);
                }
                preference.b((CharSequence) val);
                String key = "description";
                saveProfileValue(key, val);
                return true;
            }
        });

        boolean openDesc = false;
        // When openDescription is absent, it counts as false, and the description editor stays
        // closed.
        if (f_4 != null) {
            openDesc = f_4.getBoolean("openDescription");
        }

        if (openDesc) {
            descriptionPrefs.C();
        }

        long diffTimeMs = System.currentTimeMillis() - startTimeMs;
        AppLog.logInfo(TAG5, "ProfileSettingsFragment fragment startPreferences() took: " + diffTimeMs);
    }

    /**
     * Sends one profile field to the server. A null key or value, or an empty key, is ignored. An
     * empty value is still sent.
     */
    public void saveProfileValue(final String key, String val){

        if (key == null || val == null || key.isEmpty()){
            return;
        }
        // The Vacant event is posted for every accepted save, before the request is queued.
        AppController.eventBus.post(new Vacant());

        String url;
        // Phone and email go to the 1.4 user/details endpoint. Every other key goes to the 1.5
        // user/profile endpoint.
        if (key.equals("phone") || key.equals("email")){
            url = "https://www.photos.example/api/1.4/" + "user/details";
        }else {
            url = "https://www.photos.example/api/1.5/" + "user/profile";
        }
        String cacheKey = url + "?temp=1&access_token=" + "&key=" + null;

        com.android.volley.Response.Listener<String> successListener = new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String data = (String) response;
                AppController.profileChanged = true;
                /**
                 * Once profile data is updated from backend, parse the same and update preference
                 * */
                String usernameOld = AppController.userProfile.username;
                String emailOld = AppController.userProfile.email;
                AppController.instance.parseAndApplyProfile(data, key);
                // For username and email, a reply that leaves the value unchanged is treated as a
                // rejected change and reported with a toast. Other keys get no such check.
                if ((key.equals("username"))) {
                    if (!usernameOld.equals(AppController.userProfile.username)) {
                        final EditTextPreference usernamePrefs;
                        usernamePrefs = (EditTextPreference) (a0.i != null ? a0.i.c((CharSequence) "username") : null);

                        String cusername = AppController.userProfile.username;
                        usernamePrefs.b((CharSequence) cusername);
                        usernamePrefs.d(cusername);
                        if (b0 != null) {
                            if (b0.getAdapter() != null)
                                b0.getAdapter().c(0);
                        }
                    }else {
                        AppUtils.showToast(i(), "Could not change username");
                    }
                }
                // On a confirmed email change, the preference takes the server's value, not the
                // text the user typed.
                if (key.equals("email")) {
                    if (!emailOld.equals(AppController.userProfile.email)) {
                        final EditTextPreference emPrefs;
                        emPrefs = (EditTextPreference) (a0.i != null ? a0.i.c((CharSequence) "email") : null);

                        String email = AppController.userProfile.email;
                        emPrefs.b((CharSequence) email);
                        emPrefs.d(email);
                    }else {
                        AppUtils.showToast(i(), "Could not change email");
                    }
                }
            }
        };

        com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                // Failures are only logged. The user sees no message, and the preference keeps
                // whatever it showed before.
                AppLog.logDebug(TAG5, "onErrorResponse " + error);
            }
        };


        KeyValueRequest request = new KeyValueRequest(1, cacheKey, successListener, errorListener, key, val);
        AppController.instance.addToRequestQueue(request);
    }

    @Override
    public void a(Preference preference) {
        boolean handled = false;
        // If a dialog with this tag is already showing, the call returns, so repeated taps cannot
        // open a second editor. The tag matches the one used when showing the dialog below.
        if (r_2.a("android.support.v7.preference.PreferenceFragment.DIALOG") != null) return;
        ProfileEditDialog dialogFragment = null;
        // Both custom preference types open the same ProfileEditDialog, keyed by the preference
        // key. Any other type is left to the superclass.
        if (preference instanceof CustomEditTextPreference) {
            handled = true;
            final String k = preference.h();
            dialogFragment = new ProfileEditDialog();
            Bundle args = new Bundle(1);
            args.putString("key", k);
            dialogFragment.k(args);
        }
        else if (preference instanceof CustomEditDescriptionPreference) {
            handled = true;
            final String k = preference.h();
            dialogFragment = new ProfileEditDialog();
            Bundle args = new Bundle(1);
            args.putString("key", k);
            dialogFragment.k(args);
        }

        if (!handled)
            super.a(preference);

        if (dialogFragment != null) {
            dialogFragment.a(this, 0);
            dialogFragment.a(r_2, "android.support.v7.preference.PreferenceFragment.DIALOG");
        }
    }

    @Override
    public String getSettingsTitle() {
        String title = D().getString(R.string.m_EDIT_PROFILE);
        return title;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater.inflate(R.layout.preference_header, null);
        k0 = super.a(inflater, container, savedInstanceState);
        return k0;
    }

    @Override
    public void a(Bundle savedInstanceState, String rootKey) {
        d(R.xml.profile_preferences);
    }

    /**
     * Edit-text dialog for the profile preferences: shows the icon of the edited
     * preference and puts the cursor at the end of the text.
     */
    public static class ProfileEditDialog extends EditTextPreferenceDialogFragmentCompat {

        @Override
        public Dialog l(Bundle savedInstanceState) {
            AlertDialog dialog = (AlertDialog) super.l(savedInstanceState);

            // The icon is chosen by preference key, using the same keys as startPreferences2. An
            // unknown key gets no icon.
            final String prefKey = J0().h();
            final Context context = dialog.getContext();

            Drawable icon = null;

            switch (prefKey) {
                case "username":
                    icon = ViewUtils.getTintedDrawable(context, R.drawable.ico_profile_circle, ViewUtils.resolveThemeColor(context, android.R.attr.textColorSecondary));
                    break;

                case "name":
                    icon = ViewUtils.getTintedDrawable(context, R.drawable.ico_account_card_details, ViewUtils.resolveThemeColor(context, android.R.attr.textColorSecondary));
                    break;

                case "email":
                    icon = ViewUtils.getTintedDrawable(context, R.drawable.ico_email, ViewUtils.resolveThemeColor(context, android.R.attr.textColorSecondary));
                    break;

                case "desc":
                    icon = ViewUtils.getTintedDrawable(context, R.drawable.ico_bio, ViewUtils.resolveThemeColor(context, android.R.attr.textColorSecondary));
                    break;
            }

            if (icon != null) {
                dialog.c.a(icon);
            }

            return dialog;
        }

        @Override
        public void b(View view) {
            super.b(view);

            EditText edittext = (EditText) view.findViewById(android.R.id.edit);
            // Places the cursor after the existing text, so typing appends to it.
            edittext.setSelection(edittext.getText().length());
        }
    }

}
