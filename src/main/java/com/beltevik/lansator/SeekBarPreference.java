package com.beltevik.lansator;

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

/**
 * This class can be used as a property in a {@link android.preference.PreferenceFragment} to
 * implement a seek bar in the settings menu.
 */
public class SeekBarPreference extends Preference {
  public SeekBarPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public SeekBarPreference(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public SeekBarPreference(final Context context) {
    super(context);
  }

  /**
   * One seek bar per preference with range 0 to 100. Field initialisers run after super(), so
   * getContext() is already set here.
   */
  RangeSeekBar<Integer> seekBar = new RangeSeekBar<>(0, 100, this.getContext());

  public void setOnRangeSeekBarChangeListener(final RangeSeekBar.OnRangeSeekBarChangeListener<Integer> listener) {
    seekBar.setOnRangeSeekBarChangeListener(listener);
  }

  /**
   * Moves the selected maximum handle; the range's upper bound stays 100.
   */
  public void setSeekBarMaxValue(final int maxValue) {
    seekBar.setSelectedMaxValue(maxValue);
  }

  @Override
  protected void onBindView(final View view) {
    super.onBindView(view);

    final TextView title = (TextView) view.findViewById(android.R.id.title);
    final TextView summary = (TextView) view.findViewById(android.R.id.summary);

    // Styling is skipped when the layout lacks the standard title and summary views.
    if (title == null || summary == null) return;

    final Typeface face = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Regular.ttf");

    title.setTypeface(face);
    summary.setTypeface(face);

    title.setSingleLine(true);
    summary.setSingleLine(true);

    title.setTextColor(title.getContext().getResources().getColor(R.color.main_color));
    summary.setTextColor(Color.GRAY);

    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
  }

  @Override
  protected View onCreateView(final ViewGroup parent) {
    // Assumes the inherited layout root is a LinearLayout, or this cast throws ClassCastException.
    final LinearLayout superView = (LinearLayout) super.onCreateView(parent);

    superView.setBackgroundColor(Color.WHITE);

    seekBar.setHandleColor(getContext().getResources().getColor(R.color.main_color));
    seekBar.setBackgroundColor(getContext().getResources().getColor(R.color.view_edit_gray));
    seekBar.setAsOneHandleSeekBar();

    // The same seekBar is reused each time a view is created, and a view can have only one parent.
    // It is detached first; only the seek bar leaves the old parent, its other children stay.
    // addView would otherwise throw IllegalStateException, which is caught here.
    try {
      if (seekBar.getParent() != null) {
        ((ViewGroup) seekBar.getParent()).removeView(seekBar);
      }
      superView.addView(seekBar);
    } catch (final IllegalStateException exception) {
      // no reaction necessary
    }
    return superView;
  }
}
