/*
 * Plain preference row whose look CustomLinkPreference builds on. Binding styles the title and
 * summary as single lines in the Lato asset font: a 14sp title in the primary color and a 12sp
 * gray summary, both inset 10dp. Creating the row sets the theme background color and 10dp divider
 * padding.
 */
package com.beltevik.lansator.preference;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.ViewUtils;

/**
 * Custom Preference extending standard {@link Preference}
 */
public class CustomPreference extends Preference {

  public CustomPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CustomPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomPreference(Context context) {
    super(context);
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);
    TextView textView = ((TextView) view.findViewById(android.R.id.title));
    TextView summaryView = ((TextView) view.findViewById(android.R.id.summary));
    // Styling is skipped entirely when either view is missing, so a layout without a summary view
    // keeps its default title look as well.
    if (textView != null && summaryView != null) {
      Typeface typeFace =
          Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Regular.ttf");
      textView.setTypeface(typeFace);
      summaryView.setTypeface(typeFace);
      textView.setSingleLine(true);
      summaryView.setSingleLine(true);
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
    LinearLayout view = (LinearLayout) super.onCreateView(parent);
    view.setBackgroundColor(ViewUtils.resolveThemeColor(getContext(), android.R.attr.colorBackground));
    // dpToPx converts 10 dp for the screen density; this padding affects only dividers the
    // LinearLayout draws.
    view.setDividerPadding(ViewUtils.dpToPx(10));
    return view;
  }
}
