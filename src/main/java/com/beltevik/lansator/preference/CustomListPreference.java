/*
 * List-choice preference whose row is restyled on each bind and given the theme background color
 * when created. Title and summary share the Lato asset font. The title is one ellipsized 14sp line
 * in the primary text color, and the summary is gray 12sp text; both are inset 10dp from the left.
 */
package com.beltevik.lansator.preference;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.ViewUtils;

/**
 * Custom List preference that extends {@link ListPreference}
 */

public class CustomListPreference extends ListPreference {
  public CustomListPreference(Context context) {
    super(context);
  }

  public CustomListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);

    TextView textView = ((TextView) view.findViewById(android.R.id.title));
    TextView summaryView = ((TextView) view.findViewById(android.R.id.summary));
    //Only style the views when both title and summary are present
    if (textView != null && summaryView != null) {
      Typeface typeFace =
          Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Regular.ttf");
      // Ellipsizing at the end together with horizontal scrolling keeps a long title on one line
      // ending in an ellipsis instead of wrapping.
      textView.setEllipsize(TextUtils.TruncateAt.END);
      textView.setHorizontallyScrolling(true);
      textView.setTypeface(typeFace);
      summaryView.setTypeface(typeFace);
      textView.setSingleLine(true);
      textView.setTextColor(ViewUtils.resolveThemeColor(getContext(), android.R.attr.textColorPrimary));
      summaryView.setTextColor(Color.GRAY);

      textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
      // setPadding replaces all four sides, so any top, right or bottom padding from the layout is
      // reset to 0.
      textView.setPadding(ViewUtils.dpToPx(10), 0, 0, 0);
      summaryView.setPadding(ViewUtils.dpToPx(10), 0, 0, 0);
    }
  }

  @Override
  protected View onCreateView(ViewGroup parent) {
    LinearLayout v = (LinearLayout) super.onCreateView(parent);
    v.setBackgroundColor(ViewUtils.resolveThemeColor(getContext(), android.R.attr.colorBackground));
    return v;
  }
}
