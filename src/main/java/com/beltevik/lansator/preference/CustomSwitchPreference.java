/*
 * On/off switch preference row styled like CustomListPreference. On each bind, when both title and
 * summary exist, the title becomes one ellipsized 14sp line in the primary text color and the
 * summary gray 12sp text. Both use the Lato asset font with 10dp left padding. Creating the row
 * sets the theme background color.
 */
package com.beltevik.lansator.preference;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.ViewUtils;

/**
 * Custom SwitchPreference extending {@link SwitchPreference}
 */
public class CustomSwitchPreference extends SwitchPreference{

  public CustomSwitchPreference(Context context) {
    super(context);
  }

  public CustomSwitchPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  public CustomSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);

    TextView textView = ((TextView) view.findViewById(android.R.id.title));
    TextView summaryView = ((TextView) view.findViewById(android.R.id.summary));
    // If either view is absent, neither is styled and both keep the platform defaults.
    if(textView != null && summaryView != null) {
      Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Regular.ttf");
      // Together with setSingleLine below, this ends a long title in an ellipsis instead of
      // wrapping it beside the switch widget.
      textView.setEllipsize(TextUtils.TruncateAt.END);
      textView.setHorizontallyScrolling(true);
      textView.setTypeface(typeFace);
      summaryView.setTypeface(typeFace);
      textView.setSingleLine(true);
      textView.setTextColor(ViewUtils.resolveThemeColor(getContext(), android.R.attr.textColorPrimary));
      summaryView.setTextColor(Color.GRAY);

      textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
      textView.setPadding(ViewUtils.dpToPx(10), 0, 0, 0);
      summaryView.setPadding(ViewUtils.dpToPx(10), 0, 0, 0);
    }
  }

  @Override
  protected View onCreateView(ViewGroup parent) {
    // The cast relies on the inherited row layout having a LinearLayout root; a different root
    // type would throw ClassCastException here.
    LinearLayout view = (LinearLayout) super.onCreateView(parent);
    view.setBackgroundColor(ViewUtils.resolveThemeColor(getContext(), android.R.attr.colorBackground));
    return view;
  }
}
