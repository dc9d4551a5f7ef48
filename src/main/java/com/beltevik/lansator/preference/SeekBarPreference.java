/*
 * Preference row that embeds a single-handle RangeSeekBar over the integer range 0 to 100. Each
 * instance builds one seek bar in its constructor and reuses it for every row view it creates,
 * moving it out of any earlier parent before adding it. The listener and selected maximum are set
 * on that same bar, so they carry over to new rows. Binding styles title and summary like the
 * other custom rows, but with a 16sp title and no left padding.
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

import com.beltevik.lansator.RangeSeekBar;
import com.beltevik.lansator.helpers.UIHelper;

public class SeekBarPreference extends Preference {

  /**
   * Owned by this preference and shared by every row view it creates; a view can have only one
   * parent, which is why onCreateView detaches it first.
   */
  RangeSeekBar<Integer> seekBar;

  public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Every constructor builds the bar over 0 to 100, so a maximum set later is a position within
    // that span.
    seekBar = new RangeSeekBar<Integer>(0, 100, getContext());
  }

  public SeekBarPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    seekBar = new RangeSeekBar<Integer>(0, 100, getContext());
  }

  public SeekBarPreference(Context context) {
    super(context);
    seekBar = new RangeSeekBar<Integer>(0, 100, getContext());
  }
  @Override
  protected void onBindView(View view) {
    super.onBindView(view);

    TextView textView = ((TextView) view.findViewById(android.R.id.title));
    TextView summaryView = ((TextView) view.findViewById(android.R.id.summary));
    if(textView != null && summaryView != null) {
      Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Regular.ttf");
      textView.setTypeface(typeFace);
      summaryView.setTypeface(typeFace);
      textView.setSingleLine(true);
      summaryView.setSingleLine(true);
      textView.setTextColor(UIHelper.getThemeColor(getContext(), android.R.attr.textColorPrimary));
      summaryView.setTextColor(Color.GRAY);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
      summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    }
  }

  @Override
  protected View onCreateView(ViewGroup parent) {
    LinearLayout view = (LinearLayout) super.onCreateView(parent);
    view.setBackgroundColor(UIHelper.getThemeColor(getContext(), android.R.attr.colorBackground));
    // Colors and single-handle mode are reapplied each time a row is created, read from the
    // current context theme.
    seekBar.setHandleColor(UIHelper.getThemeColor(getContext(), android.R.attr.textColorPrimary));
    seekBar.setBackgroundColor(UIHelper.getThemeColor(getContext(), android.R.attr.textColorHint));
    seekBar.setAsOneHandleSeekBar();

    // Only the bar is removed from the previous row; its other children stay. If addView still
    // throws IllegalStateException, the row is returned without the seek bar.
    try {
      // Detach the shared seek bar from a previously created row before adding it again
      if (seekBar.getParent() != null)
        ((ViewGroup) seekBar.getParent()).removeView(seekBar);

      view.addView(seekBar);
    } catch (IllegalStateException e){

    }
    return view;
  }

  public void setOnRangeSeekBarChangeListener(RangeSeekBar.OnRangeSeekBarChangeListener<Integer> listener){
    seekBar.setOnRangeSeekBarChangeListener(listener);
  }

  public void setSeekBarMaxValue(int maxvalue){
    // Changes the shared bar directly, so the value shows in the current row and in any row
    // created later.
    seekBar.setSelectedMaxValue(maxvalue);
  }
}
