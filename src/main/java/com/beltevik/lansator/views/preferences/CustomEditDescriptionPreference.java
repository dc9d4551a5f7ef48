package com.beltevik.lansator.views.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceViewHolder;

import app.util.ViewUtils;

import com.beltevik.lansator.R;

/**
 * Edit text preference for the profile description (ported from
 * com.beltevik.lansator.preference.CustomEditDescriptionPreference to androidx.preference). The
 * title shows the description; the default text is drawn in the hint colour.
 */
public class CustomEditDescriptionPreference extends EditTextPreference {

    public CustomEditDescriptionPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomEditDescriptionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditDescriptionPreference(Context context) {
        super(context);
    }

    /** Opens the edit dialog directly. */
    public void showDialog() {
        getPreferenceManager().showDialog(this);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setBackgroundColor(ViewUtils.resolveThemeColor(getContext(), android.R.attr.colorBackground));
        TextView textView = (TextView) holder.findViewById(android.R.id.title);
        if (textView != null) {
            textView.setSingleLine(true);
            if (textView.getText().toString().equals(getContext().getString(R.string.m_SETTINGS_LITTLE_ABOUT_YOURSELF))) {
                textView.setTextColor(ViewUtils.resolveThemeColor(getContext(), android.R.attr.textColorHint));
            } else {
                textView.setTextColor(ViewUtils.resolveThemeColor(getContext(), android.R.attr.textColorPrimary));
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
        ImageView icon = (ImageView) holder.findViewById(android.R.id.icon);
        if (icon != null) {
            icon.setMinimumWidth(ViewUtils.dpToPx(25));
        }
    }
}
