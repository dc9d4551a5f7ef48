/*
 * CustomPreference row with a fixed widget layout that carries a link icon. On each bind, after
 * the inherited title and summary styling, that icon gets a vector drawable tinted with a theme
 * color.
 */
package com.beltevik.lansator.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.beltevik.lansator.R;
import com.beltevik.lansator.helpers.UIHelper;

/**
 * Custom Link preference for Link items in preference list.
 */
public class CustomLinkPreference extends CustomPreference {

  public CustomLinkPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Each constructor sets this widget layout, because the lookup of R.id.link_icon in onBindView
    // relies on that layout being inflated.
    setWidgetLayoutResource(2130903210);
  }

  public CustomLinkPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    setWidgetLayoutResource(2130903210);
  }

  public CustomLinkPreference(Context context) {
    super(context);
    setWidgetLayoutResource(2130903210);
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);

    ImageView linkIcon = (ImageView) view.findViewById(R.id.link_icon);
    linkIcon.setImageDrawable(
        UIHelper.getSupportTintedVectorDrawable(getContext(), 2130838576, UIHelper.getThemeColor(getContext(), 2130772216)));
  }
}
