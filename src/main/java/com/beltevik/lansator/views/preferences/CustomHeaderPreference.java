package com.beltevik.lansator.views.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.di.Navigator;
import app.settings.PreferencesFragment;
import app.util.AppUtils;

import com.beltevik.lansator.R;
import com.beltevik.lansator.activities.TabActivity;
import com.bumptech.glide.Glide;

/**
 * Header row of the profile settings (layout preference_header): the own avatar. A tap asks the
 * host TabActivity for the camera/storage permissions, which then opens the fragment's image picker.
 */
public class CustomHeaderPreference extends Preference {

    public Navigator navigator;
    public String imageUrl;
    public PreferencesFragment fragment;

    public CustomHeaderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_header);
    }

    public void setNavigator(Navigator navigator) {
        this.navigator = navigator;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        notifyChanged();
    }

    public void setActivity(PreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ImageView avatar = (ImageView) holder.findViewById(R.id.avatar);
        AppUtils.loadCircleImage(Glide.with(getContext()), imageUrl,
                ContextCompat.getDrawable(getContext(), R.drawable.img_profilethumb), avatar);
        avatar.setOnClickListener(v -> {
            if (fragment != null && fragment.getActivity() instanceof TabActivity) {
                ((TabActivity) fragment.getActivity()).requestCameraPermission(fragment);
            }
        });
    }
}
