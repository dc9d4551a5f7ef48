/*
 * Fills the profile preference screen from AppController.userProfile and the stored login
 * preferences, and attaches change listeners that validate input before handing it to
 * saveProfileValue. saveProfileValue queues a Volley POST of one key/value pair. Its success
 * callback re-parses the returned profile and, for username and email, refreshes the matching
 * preference only if the parsed value actually changed. onDisplayPreferenceDialog sends the custom
 * edit preferences to ProfileEditDialog, which picks an icon for each key.
 */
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

import app.api.ApiCrypto;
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

    public static final String TAG = ProfileSettingsFragment.class.getSimpleName();

    @Override
    public void startPreferences() {
        final long startTimeMs = System.currentTimeMillis();

        String userEmail;

        final CustomHeaderPreference headerPrefs = (CustomHeaderPreference) findPreference("header");
        headerPrefs.setNavigator(navigator);
        headerPrefs.setImageUrl(AppController.userProfile.thumbnail);
        headerPrefs.setActivity(this);
        // Rebinds the first list row so the header shows the navigator and image that were just
        // set; this relies on the header being item 0.
        getListView().getAdapter().notifyItemChanged(0);

        final EditTextPreference userNamePrefs = (EditTextPreference) findPreference("username");
        final EditTextPreference userFullName_Prefs = (EditTextPreference) findPreference("name");
        final EditTextPreference userEmail_Prefs = (EditTextPreference) findPreference("email");
        final CustomEditDescriptionPreference descriptionPrefs = (CustomEditDescriptionPreference) findPreference("desc");

        String user_name = appPrefs.getUsername();

        String storedUserName = appPrefs.getLoginPreferences().prefs.getString("NameKey", "");
        userEmail = appPrefs.getLoginPreferences().prefs.getString("emailKey", "");
        String aboutYourSelfText = AppController.userProfile.description;

        userNamePrefs.setText(user_name);
        userNamePrefs.setTitle(user_name);

        userNamePrefs.setIcon(ViewUtils.getTintedDrawable(getContext(), R.drawable.ico_profile_circle,
                ViewUtils.resolveThemeColor(getContext(), android.R.attr.textColorSecondary)));
        // The full name is shown only when the stored name is non-empty and differs from the
        // username. For example, stored "" or a stored value equal to the username gives an empty
        // title with a grey hint summary instead.
        if (!storedUserName.equals(user_name) && !storedUserName.isEmpty()){
            userFullName_Prefs.setText(storedUserName);
            userFullName_Prefs.setTitle(storedUserName);
        }else {
            userFullName_Prefs.setText("");
            userFullName_Prefs.setTitle("");
            Spanned hint = Html.fromHtml("<font color='" + "grey" + "'>" + getResources().getString(R.string.m_FULL_NAME) + "</font>");
            userFullName_Prefs.setSummary(hint);
        }
        userFullName_Prefs.setIcon(ViewUtils.getTintedDrawable(getContext(), R.drawable.ico_account_card_details,
                ViewUtils.resolveThemeColor(getContext(), android.R.attr.textColorSecondary)));
        userEmail_Prefs.setText(userEmail);
        userEmail_Prefs.setTitle(userEmail);
        userEmail_Prefs.setIcon(ViewUtils.getTintedDrawable(getContext(), R.drawable.ico_email,
                ViewUtils.resolveThemeColor(getContext(), android.R.attr.textColorSecondary)));

        // An empty description is replaced by the placeholder text and also sent to the server.
        // Every time this screen starts with an empty description, a request is queued.
        if (aboutYourSelfText == null || aboutYourSelfText.length() == 0){
            aboutYourSelfText = getString(R.string.m_SETTINGS_LITTLE_ABOUT_YOURSELF);
            saveProfileValue("description", aboutYourSelfText);
        }
        descriptionPrefs.setText(aboutYourSelfText);
        descriptionPrefs.setTitle(aboutYourSelfText);
        descriptionPrefs.setIcon(ViewUtils.getTintedDrawable(getContext(), R.drawable.ico_bio,
                ViewUtils.resolveThemeColor(getContext(), android.R.attr.textColorSecondary)));
        userNamePrefs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String note = "";

                // Names shorter than 3 characters, such as "ab", are rejected with a toast.
                // Returning false keeps the old value.
                if (newValue.toString().length() < 3) {
                    note = getResources().getString(R.string.m_CREATEPROFILE_NAME_TOO_SHORT);
                    ViewUtils.showToast(getActivity(), note);
                    return false;
                }

                // the preference is updated once the server confirms the change
                saveProfileValue("username", newValue.toString());
                // Returning false even after a valid change means the preference is never
                // persisted locally here. Only the success callback in saveProfileValue updates
                // it, and only if the parsed username differs from the old one.
                return false;
            }
        });
        userFullName_Prefs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = newValue.toString();
                // A full name equal to AppController.instance.getGalleryKey() is refused with a
                // toast and the title is left unchanged.
                if (value.equals(AppController.instance.getGalleryKey())) {
                    String text = getResources().getString(R.string.m_USERNAME_FULLNAME_MUST_BE_DIFFERENT);
                    ViewUtils.showToast(getActivity(), text);
                    return false;
                } else {
                    preference.setTitle(value);
                }
                CharSequence summary = "";
                // An empty name gets a grey hint as its summary. A non-empty name clears the
                // summary by setting "".
                if (value.isEmpty()){
                    StringBuilder s = new StringBuilder().append("<font color='").append("grey").append("'>");
                    summary = s.append(getResources().getString(R.string.m_ENTER_YOUR_NAME)).append("</font>").toString();
                    summary = Html.fromHtml((String) summary);
                }
                preference.setSummary(summary);

                saveProfileValue("name", value);
                return true;
            }
        });

        userEmail_Prefs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // An invalid email is rejected silently, with no toast, and nothing is sent.
                boolean valid = isValidEmail(newValue.toString());
                if (!valid) {
                    return false;
                }
                preference.setTitle(newValue.toString());
                saveProfileValue("email", newValue.toString());
                return true;
            }
        });

        descriptionPrefs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String val;
                // An empty description falls back to the placeholder text, so the value sent is
                // never empty.
                if (newValue.toString() != null && newValue.toString().length() != 0) {
                    val = newValue.toString();
                } else {
                    val = ProfileSettingsFragment.this.getString(R.string.m_SETTINGS_LITTLE_ABOUT_YOURSELF);
                }
                preference.setTitle(val);
                saveProfileValue("description", val);
                return true;
            }
        });

        boolean openDesc = false;
        // The "openDescription" argument opens the description editor as soon as the screen is set
        // up.
        if (getArguments() != null) {
            openDesc = getArguments().getBoolean("openDescription");
        }

        if (openDesc) {
            descriptionPrefs.showDialog();
        }

        long diffTimeMs = System.currentTimeMillis() - startTimeMs;
        AppLog.logInfo(TAG, "ProfileSettingsFragment fragment startPreferences() took: " + diffTimeMs);
    }

    public void saveProfileValue(final String key, String val){

        // A null key, a null value or an empty key returns before any event or request. An empty
        // value is still sent.
        if (key == null || val == null || key.isEmpty()){
            return;
        }
        // A Vacant event is posted on the event bus before every queued request.
        AppController.eventBus.post(new Vacant());

        String url;
        // The keys "phone" and "email" go to the user/details path of API version 1.4. Every other
        // key goes to the user/profile path of version 1.5.
        if (key.equals("phone") || key.equals("email")){
            url = "https://www.photos.example/api/1.4/" + "user/details";
        }else {
            url = "https://www.photos.example/api/1.5/" + "user/profile";
        }
        // This string is the request URL. It carries the access token and the query from
        // ApiCrypto.buildSignedQuery(null) as parameters.
        String cacheKey = url + "?temp=1&access_token=" + AppController.getAccessToken() + "&key=" + ApiCrypto.buildSignedQuery(null);

        com.android.volley.Response.Listener<String> successListener = new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String data = response;
                AppController.profileChanged = true;
                /**
                 * Once profile data is updated from backend, parse the same and update preference
                 * */
                String usernameOld = AppController.userProfile.username;
                // The old username and email are captured before parseAndApplyProfile replaces
                // them, so a real change can be detected. If the value is unchanged after parsing,
                // the change is reported as failed with a toast.
                String emailOld = AppController.userProfile.email;
                AppController.instance.parseAndApplyProfile(data, key);
                if ((key.equals("username"))) {
                    if (!usernameOld.equals(AppController.userProfile.username)) {
                        final EditTextPreference usernamePrefs;
                        // The fragment's screen may be gone when the response arrives, so the
                        // lookup and the later list refresh are null-guarded.
                        usernamePrefs = (EditTextPreference) (getPreferenceScreen() != null ? getPreferenceScreen().findPreference("username") : null);

                        String cusername = AppController.userProfile.username;
                        if (usernamePrefs != null) {
                            usernamePrefs.setTitle(cusername);
                            usernamePrefs.setText(cusername);
                        }
                        // Refreshes item 0, the header row, after a username change.
                        if (getListView() != null) {
                            if (getListView().getAdapter() != null)
                                getListView().getAdapter().notifyItemChanged(0);
                        }
                    }else {
                        ViewUtils.showToast(getActivity(), "Could not change username");
                    }
                }
                if (key.equals("email")) {
                    if (!emailOld.equals(AppController.userProfile.email)) {
                        final EditTextPreference emPrefs;
                        emPrefs = (EditTextPreference) (getPreferenceScreen() != null ? getPreferenceScreen().findPreference("email") : null);

                        String email = AppController.userProfile.email;
                        if (emPrefs != null) {
                            emPrefs.setTitle(email);
                            emPrefs.setText(email);
                        }
                    }else {
                        ViewUtils.showToast(getActivity(), "Could not change email");
                    }
                }
            }
        };

        com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                // Errors are only logged. No preference is updated, so a rejected username or
                // email keeps its old display.
                AppLog.logDebug(TAG, "onErrorResponse " + error);
            }
        };


        // KeyValueRequest receives the key and value along with the URL and both listeners. The
        // request is queued through AppController rather than sent directly.
        KeyValueRequest request = new KeyValueRequest(com.android.volley.Request.Method.POST, cacheKey, successListener, errorListener, key, val);
        AppController.instance.addToRequestQueue(request);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        boolean handled = false;
        // If a dialog with this tag is already showing, nothing happens, so repeated taps cannot
        // stack dialogs. The same tag is used when showing at the end of this method.
        if (getParentFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG") != null) return;
        ProfileEditDialog dialogFragment = null;
        // Both custom preference types get a ProfileEditDialog whose "key" argument names the
        // preference. Any other type falls through to the default handling in super.
        if (preference instanceof CustomEditTextPreference) {
            handled = true;
            final String k = preference.getKey();
            dialogFragment = new ProfileEditDialog();
            Bundle args = new Bundle(1);
            args.putString("key", k);
            dialogFragment.setArguments(args);
        }
        else if (preference instanceof CustomEditDescriptionPreference) {
            handled = true;
            final String k = preference.getKey();
            dialogFragment = new ProfileEditDialog();
            Bundle args = new Bundle(1);
            args.putString("key", k);
            dialogFragment.setArguments(args);
        }

        if (!handled)
            super.onDisplayPreferenceDialog(preference);

        if (dialogFragment != null) {
            // The target fragment plus the "key" argument is how PreferenceDialogFragmentCompat
            // finds the preference it edits. Both must be set before show.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        }
    }

    @Override
    public String getSettingsTitle() {
        return getResources().getString(R.string.m_EDIT_PROFILE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater.inflate(R.layout.preference_header, null);
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.profile_preferences);
    }

    /**
     * Edit-text dialog for the profile preferences: shows the icon of the edited
     * preference and puts the cursor at the end of the text.
     */
    public static class ProfileEditDialog extends EditTextPreferenceDialogFragmentCompat {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);

            // The icon is chosen by preference key, using the same keys as startPreferences. An
            // unknown key gets no icon.
            final String prefKey = getPreference().getKey();
            // The icon is resolved with the dialog's context so the tint follows the dialog's
            // theme.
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
                dialog.setIcon(icon);
            }

            return dialog;
        }

        @Override
        public void onBindDialogView(View view) {
            super.onBindDialogView(view);

            // Places the cursor after the existing text, so editing starts at the end.
            // android.R.id.edit is the id of the edit-text preference dialog's input field.
            EditText edittext = (EditText) view.findViewById(android.R.id.edit);
            edittext.setSelection(edittext.getText().length());
        }
    }

}
