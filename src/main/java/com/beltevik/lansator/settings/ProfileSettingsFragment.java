/*
 * Profile settings screen. onCreateView puts a header holding the user's circular thumbnail above
 * the preference list. startPreferences loads the profile preference resource, fills the username,
 * name, email, phone and description entries from stored values, and attaches change listeners
 * that validate input and persist it through changeSetting. Tapping the image or the header title
 * asks TabActivity for camera permission on behalf of this fragment. startPreferences uses the
 * image and v fields that onCreateView sets, so it depends on onCreateView having run first. It
 * can also open the description dialog straight away when the arguments ask for it.
 */
package com.beltevik.lansator.settings;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.Me;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TabActivity;
import com.beltevik.lansator.helpers.ImageHelper;
import com.beltevik.lansator.helpers.UIHelper;
import com.beltevik.lansator.preference.CustomEditDescriptionPreference;
import com.beltevik.lansator.util.ComponentUtils;

/**
 * Fragment UserProfileSettings
 */
public class ProfileSettingsFragment extends SettingsFragment {
    /* TAG for logging*/
    private static final String TAG = ProfileSettingsFragment.class.getSimpleName();

    /*Title for the profile settings screen*/
    @Override
    protected void configureTitle() {
        ((TabActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.prof_set));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // attachToRoot is false, so the caller adds the view to the container.
        ViewGroup thisLayout = (ViewGroup) inflater.inflate(R.layout.activity_settings, container,
                false);
        //Add view for circle
        View circle = inflater.inflate(R.layout.circle, null);
        // The image field is used again in startPreferences to attach the camera click listener.
        image = (ImageView) circle.findViewById(R.id.littleImage);
        ListView listView = (ListView) thisLayout.findViewById(android.R.id.list);
        // The circle layout becomes the list's first row and scrolls with the preferences.
        listView.addHeaderView(circle);

        //Load the user's thumbnail into the header image
        Me me = AppController.getMe();
        // An empty thumbnail URL leaves the header image as it was inflated.
        if (!me.getThumbUrl().isEmpty()) {
            ImageHelper
                    .loadCircleImage(this, me.getThumbUrl(), image);
        }

        // Kept in v so startPreferences can find the circle title inside the header.
        v = thisLayout;
        return thisLayout;
    }

    /**
     * Open the description dialog if the arguments request it
     *
     * @param description preference for the description
     */
    private void checkAndOpenDescriptionIfNeeded(CustomEditDescriptionPreference description) {
        Bundle bundle = getArguments();
        // Arguments may be absent, and a missing openDescription flag reads as false.
        if (bundle != null && bundle.getBoolean("openDescription")) {
            description.showDialog();
        }
    }


    /**
     * Start the specific preferences for Profile Settings
     * Set listeners, inflate preferences
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void startPreferences() {

        long start = System.currentTimeMillis();
        addPreferencesFromResource(R.xml.userprofile);

        EditTextPreference usernamePref = (EditTextPreference) findPreference("username");
        // The reference that tintPreferenceIcon returns is used from here on. All five preferences
        // are tinted the same way.
        usernamePref = UIHelper.tintPreferenceIcon(getActivity(), usernamePref);

        EditTextPreference nameissuePref = (EditTextPreference) findPreference("name");
        nameissuePref = UIHelper.tintPreferenceIcon(getActivity(), nameissuePref);

        EditTextPreference emailPref = (EditTextPreference) findPreference("email");
        emailPref = UIHelper.tintPreferenceIcon(getActivity(), emailPref);

        EditTextPreference phonePref = (EditTextPreference) findPreference("phone");
        phonePref = UIHelper.tintPreferenceIcon(getActivity(), phonePref);

        CustomEditDescriptionPreference description = (CustomEditDescriptionPreference) findPreference("desc");
        description = UIHelper.tintPreferenceIcon(getActivity(), description);

        final String username = AppController.getInstance().getUsernameFromPreferences();
        String name = AppController.getInstance().getNameFromPreferences();
        String email = AppController.getInstance().getEmailFromPreferences();
        String phone = AppController.getInstance().getPhoneFromPreferences();
        String desc = AppController.getMe().getDescription();

        usernamePref.setText(username);
        usernamePref.setTitle(username);

        // The name is shown only when it is non-empty and differs from the username. Otherwise it
        // is blanked and replaced by a grey hint. Example: username "anna" and name "anna" give a
        // blank title with the hint.
        if ((!name.equals(username)) && !name.isEmpty()) {
            nameissuePref.setText(name);
            nameissuePref.setTitle(name);
        } else {
            nameissuePref.setText("");
            nameissuePref.setTitle("");
            nameissuePref.setSummary(Html
                    .fromHtml("<font color='grey'>" + getResources().getString(R.string.name_sugg) + "</font>"));
        }
        emailPref.setText(email);
        emailPref.setTitle(email);
        phonePref.setText(phone);
        phonePref.setTitle(phone);
        // An empty or null description is replaced by the default text, and that text is also
        // saved so the stored value matches what is shown.
        if ((desc == null) || (desc.length() == 0)) {
            desc = getString(R.string.def_desc);
            changeSetting("description", desc);
        }
        description.setText(desc);
        description.setTitle(desc);

        usernamePref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        // Names shorter than three characters are rejected with a toast. Example:
                        // "ab" is rejected and "abc" is sent.
                        if (newValue.toString().length() < 3) {
                            ComponentUtils.showToastCentered(getActivity(), getResources()
                                    .getString(R.string.err_name));
                            return false;
                        } else {
                            changeSetting("username", newValue.toString());
                            // Both branches return false, so the preference keeps its old text and
                            // title. The new name only reaches changeSetting.
                            return false;
                        }
                    }

                });

        nameissuePref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        String nameText = newValue.toString();
                        // A name equal to the stored username is rejected, the same rule used when
                        // the screen is filled.
                        if (nameText.equals(AppController.getInstance()
                                .getUsernameFromPreferences())) {
                            ComponentUtils.showToastCentered(getActivity(), getResources()
                                    .getString(R.string.err_same_name));
                            return false;
                        } else {
                            preference.setTitle(nameText);
                            // An empty name is accepted, but the summary shows a grey no-name
                            // hint.
                            if (nameText.isEmpty()) {
                                preference.setSummary(Html.fromHtml("<font color='grey'>"
                                        + getResources().getString(R.string.no_name)
                                        + "</font>"));
                            } else {
                                preference.setSummary("");
                            }
                            changeSetting("name", nameText);
                            return true;
                        }
                    }

                });

        emailPref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        // A failed check rejects the change without showing any message.
                        if (!isValidEmailAddress(newValue.toString())) {
                            return false;
                        } else {
                            preference.setTitle(newValue.toString());
                            changeSetting("email", newValue.toString());
                            return true;
                        }

                    }

                });

        phonePref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        // The phone number is accepted without validation.
                        preference.setTitle(newValue.toString());
                        changeSetting("phone", newValue.toString());
                        return true;
                    }

                });
        description
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        String desc = null;
                        if ((newValue.toString() == null)
                                || (newValue.toString().length() == 0)) {
                            // An empty edit falls back to the default description, as at load
                            // time, and that default is what gets saved.
                            desc = getString(R.string.def_desc);

                        } else {
                            desc = newValue.toString();
                        }
                        preference.setTitle(desc);
                        changeSetting("description", desc);
                        return true;
                    }

                });

        // One listener is shared by the image and the title, so both start the same permission
        // request.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ((TabActivity) (getActivity())).requestCameraPermission(ProfileSettingsFragment.this);
            }
        };
        //go to the camera and gallery select only if clicked on picture or been clicked on title
        image.setOnClickListener(listener);
        // The title lives in the header row added to the list, so it is found through v.
        v.findViewById(R.id.circle_title).setOnClickListener(listener);


        // Runs last so that every preference is filled before the dialog can open.
        checkAndOpenDescriptionIfNeeded(description);

        long end = System.currentTimeMillis();
        DLog.i(TAG, "ProfileSettingsFragment fragment startPreferences() took: " + (end - start));
    }
}
