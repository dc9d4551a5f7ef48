/*
 * Text-entry preference row styled on each bind with the Lato asset font, a single 14sp title line
 * in the theme primary text color and an icon at least 25dp wide. Creating the row gives it the
 * theme background color.
 */
package com.beltevik.lansator.preference;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltevik.lansator.helpers.UIHelper;

/**
 * Custom Edit Text preference that extends {@link EditTextPreference}
 */
public class CustomEditTextPreference extends EditTextPreference {
  public CustomEditTextPreference(Context context) {
    super(context);
  }

  public CustomEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CustomEditTextPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Only forwards to EditTextPreference.setText, so storing and persisting the value work as in
   * the base class.
   */
  @Override
  public void setText(String text) {
    super.setText(text);
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);
    TextView textView = ((TextView) view.findViewById(android.R.id.title));

    if (textView != null) {
      // The font is loaded from assets on every bind, so each rebinding of a row repeats that
      // load.
      Typeface typeFace =
          Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Regular.ttf");
      textView.setTypeface(typeFace);

      textView.setSingleLine(true);
      textView.setTextColor(UIHelper.getThemeColor(getContext(), android.R.attr.textColorPrimary));
      textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    }
    ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
    // The 25 dp minimum is converted to pixels so the icon column keeps the same physical width on
    // every screen density.
    icon.setMinimumWidth(UIHelper.convertDpToPixel(25));
  }

  @Override
  protected View onCreateView(ViewGroup parent) {
    Resources res = getContext().getResources();

    LinearLayout v = (LinearLayout) super.onCreateView(parent);

    v.setBackgroundColor(UIHelper.getThemeColor(getContext(), android.R.attr.colorBackground));

    return v;
  }
}
