/*
 * Text-entry preference row whose title is restyled on each bind: Lato asset font, one line, 14sp.
 * Its color becomes the theme hint color when the title equals a specific string resource and the
 * primary text color otherwise. Creating the row gives it the theme background color, and the icon
 * keeps a 25dp minimum width. showDialog lets outside code open the edit dialog directly.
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
 * <p/>
 * EditTextPreference for inputting a description in.
 * <p/>
 */
public class CustomEditDescriptionPreference extends EditTextPreference {

  public CustomEditDescriptionPreference(Context context) {
    super(context);
  }

  public CustomEditDescriptionPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CustomEditDescriptionPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Passing null to the inherited showDialog(Bundle) opens a fresh dialog with no restored state.
   */
  public void showDialog() {
    super.showDialog(null);
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);
    TextView textView = ((TextView) view.findViewById(android.R.id.title));

    if (textView != null) {
      Typeface typeFace =
          Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Regular.ttf");
      textView.setTypeface(typeFace);
      textView.setSingleLine(true);
      //This is to make the default value on the title gray if the description is empty.
      if (textView.getText().equals(textView.getResources().getString(2131231349))) {
        textView.setTextColor(UIHelper.getThemeColor(getContext(), android.R.attr.textColorHint));
      } else {
        textView.setTextColor(
            UIHelper.getThemeColor(getContext(), android.R.attr.textColorPrimary));
      }
      textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    }

    //to bind the icon to the view.
    ImageView icon = (ImageView) view.findViewById(android.R.id.icon);

    //Set the icon size .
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
