/*
 * Preference row that adds a RangeSeekBar over 0 to 100 to its row view and restyles the row each
 * time it is bound. The bar is built once and kept in a public field, so every bind moves that
 * same instance onto whichever row view is current and recolours it from the theme.
 */
package com.beltevik.lansator.views.preferences;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.Preference;

import app.util.ViewUtils;

import com.beltevik.lansator.views.widgets.RangeSeekBar;

import androidx.preference.PreferenceViewHolder;

public class SeekBarPreference extends Preference {

    public RangeSeekBar<Integer> seekBar;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setIconSpaceReserved(false);

        // Built here rather than in onBindViewHolder, so the same bar and its values carry across
        // rebinds.
        seekBar = new RangeSeekBar<>(0, 100, getContext());
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The cast requires the row's root view to be a LinearLayout; any other layout throws
        // ClassCastException here.
        LinearLayout linearLayout = (LinearLayout) holder.itemView;
        linearLayout.setBackgroundColor(ViewUtils.resolveThemeColor(getContext(), android.R.attr.colorBackground));

        int textColor = ViewUtils.resolveThemeColor(getContext(), android.R.attr.textColorPrimary);
        seekBar.setHandleColor(textColor);

        int lightTextColor = ViewUtils.resolveThemeColor(getContext(), android.R.attr.textColorHint);
        seekBar.setBackgroundColor(lightTextColor);

        // Handle and background colours are both set before this call, which runs on every bind so
        // a theme change is picked up.
        seekBar.applyColors();

        try {
            // A view can have only one parent, so the bar is detached before being re-added.
            // Only the bar is removed from the old parent; its other children stay.
            if (seekBar.getParent() != null) {
                ((ViewGroup) seekBar.getParent()).removeView(seekBar);
            }
            // addView appends the bar after the row's existing children.
            linearLayout.addView(seekBar);
        } catch (IllegalStateException ex) {
            // the seek bar could not be attached; ignored
        }

        TextView title = linearLayout.findViewById(android.R.id.title);
        TextView summary = linearLayout.findViewById(android.R.id.summary);

        // The styling runs only when both ids are found; if either view is missing, neither is
        // styled.
        if (title != null && summary != null) {
            title.setSingleLine(true);
            summary.setSingleLine(true);

            title.setTextColor(textColor);
            summary.setTextColor(Color.GRAY);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
    }
}
