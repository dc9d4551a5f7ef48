package com.beltevik.lansator.preference;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Custom PreferenceCategory extending standard {@link PreferenceCategory}
 */

public class CustomPreferenceCategory extends PreferenceCategory {
  /**
   * Only the other two constructors set the custom category layout. This one keeps the inherited
   * layout.
   */
  public CustomPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CustomPreferenceCategory(Context context, AttributeSet attrs) {
    super(context, attrs);

    setLayoutResource(2130903207);
  }

  public CustomPreferenceCategory(Context context) {
    super(context);
    setLayoutResource(2130903207);
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);

    TextView textView = ((TextView) view.findViewById(android.R.id.title));

    // Nothing here restores the padding or height. A view collapsed once stays collapsed if it is
    // later bound with a title.
    if (textView != null) {
      if (textView.getText() == null || textView.getText().length() <= 0) {
        // remove padding and height if there is no title in the preference category
        textView.setPadding(0, 0, 0, 0);
        textView.setHeight(0);
      }
    }
  }

  @Override
  protected View onCreateView(ViewGroup parent) {
    return super.onCreateView(parent);
  }
}
