package com.beltevik.lansator.views.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceViewHolder;

import app.util.ViewUtils;

/**
 * Edit text preference row (ported from com.beltevik.lansator.preference.CustomEditTextPreference
 * to androidx.preference): one-line title in the primary text colour, 14sp, on the theme background.
 */
public class CustomEditTextPreference extends EditTextPreference {

    public CustomEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditTextPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setBackgroundColor(ViewUtils.resolveThemeColor(getContext(), android.R.attr.colorBackground));
        TextView textView = (TextView) holder.findViewById(android.R.id.title);
        if (textView != null) {
            textView.setSingleLine(true);
            textView.setTextColor(ViewUtils.resolveThemeColor(getContext(), android.R.attr.textColorPrimary));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
        ImageView icon = (ImageView) holder.findViewById(android.R.id.icon);
        if (icon != null) {
            icon.setMinimumWidth(ViewUtils.dpToPx(25));
        }
    }
}
