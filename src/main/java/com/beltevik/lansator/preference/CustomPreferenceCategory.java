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

    // The original padding and height are kept in the title view's tag so that a recycled view
    // collapsed once is restored when it is later bound with a title.
    if (textView != null) {
      if (textView.getText() == null || textView.getText().length() <= 0) {
        if (!(textView.getTag() instanceof int[])) {
          textView.setTag(new int[] {textView.getPaddingLeft(), textView.getPaddingTop(),
              textView.getPaddingRight(), textView.getPaddingBottom(), textView.getMinHeight(),
              textView.getMinLines(), textView.getMaxHeight(), textView.getMaxLines()});
        }
        // remove padding and height if there is no title in the preference category
        textView.setPadding(0, 0, 0, 0);
        textView.setHeight(0);
      } else if (textView.getTag() instanceof int[]) {
        restoreTitleSize(textView, (int[]) textView.getTag());
      }
    }
  }

  private static void restoreTitleSize(TextView textView, int[] saved) {
    textView.setPadding(saved[0], saved[1], saved[2], saved[3]);
    if (saved[4] != -1) {
      textView.setMinHeight(saved[4]);
    } else {
      textView.setMinLines(saved[5]);
    }
    if (saved[6] != -1) {
      textView.setMaxHeight(saved[6]);
    } else {
      textView.setMaxLines(saved[7]);
    }
  }

  @Override
  protected View onCreateView(ViewGroup parent) {
    return super.onCreateView(parent);
  }
}
